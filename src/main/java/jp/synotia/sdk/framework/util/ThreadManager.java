/*
 * Lazily creates and caches, in one private instance, a background HandlerThread with its Handler,
 * a fixed-size thread pool, and a main-looper Handler. Every public getter and quit is
 * synchronized on the class, and quit stops and clears the background thread and pool so the next
 * getter call builds new ones while the main handler survives.
 */
package jp.synotia.sdk.framework.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * スレッドとハンドラーを管理するクラス.
 */
public class ThreadManager {
  private HandlerThread handlerThread = null;
  private Handler handler = null;
  private ExecutorService threadPool = null;
  private Handler mainHandler = null;
  private static String handlerName =
      "jp.synotia.sdk.framework.util.ThreadManager";
  /**
   * Read only when the pool is created, so changing it after getThreadPool has run takes effect
   * only after quit; the same holds for handlerName and the background thread.
   */
  private static int maxPoolSize = 2;
  private static ThreadManager instance = null;

  public static void setHandlerName(String handlerName) {
    ThreadManager.handlerName = handlerName;
  }

  /**
   * スレッドプールの最大スレッド数を設定する.<br>
   * 
   * @param maxPoolSize 最大プールサイズ
   */
  public static void setMaxThreadPool(int maxPoolSize) {
    ThreadManager.maxPoolSize = maxPoolSize;
  }

  /**
   * Not synchronized itself, but every caller is a static synchronized method holding the class
   * lock.
   */
  private static ThreadManager getInstance() {
    if (instance == null) {
      instance = new ThreadManager();
    }

    return instance;
  }

  /**
   * ハンドラーの取得.<br>
   * ハンドラーはバックグラウンドのスレッドで動作する.<br>
   * 
   * @return ハンドラー
   */
  public static synchronized Handler getHandler() {
    ThreadManager threadManager = getInstance();
    if (threadManager.handler == null) {
      threadManager.handlerThread = new HandlerThread(handlerName);
      // The thread must be started before getLooper, which waits until the thread's looper exists.
      threadManager.handlerThread.start();
      threadManager.handler =
          new Handler(threadManager.handlerThread.getLooper());
    }
    return threadManager.handler;
  }

  /**
   * スレッドプールの取得.<br>
   * 最大プールサイズのスレッド数を持つ固定サイズのスレッドプールを返す<br>
   * 
   * @return スレッドプール
   */
  public static synchronized ExecutorService getThreadPool() {
    ThreadManager threadManager = getInstance();
    if (threadManager.threadPool == null) {
      // A maxPoolSize of zero or less makes newFixedThreadPool throw IllegalArgumentException.
      threadManager.threadPool =
          Executors.newFixedThreadPool(maxPoolSize);
    }
    return threadManager.threadPool;
  }

  /**
   * メインスレッドのハンドラーの取得.<br>
   * 
   * @return メインスレッドのハンドラー
   */
  public static synchronized Handler getMainHandler() {
    ThreadManager threadManager = getInstance();
    if (threadManager.mainHandler == null) {
      threadManager.mainHandler = new Handler(Looper.getMainLooper());
    }
    return threadManager.mainHandler;
  }

  /**
   * スレッドとスレッドプールを停止する.<br>
   * メインハンドラーは生かしておく.<br>
   */
  public static synchronized void quit() {
    ThreadManager threadManager = getInstance();
    if (threadManager.handlerThread != null) {
      // Quitting the looper drops messages still queued on the background handler.
      threadManager.handlerThread.quit();
      threadManager.handlerThread = null;
    }
    if (threadManager.threadPool != null) {
      // shutdown lets submitted tasks finish but rejects new ones, so code still holding the old
      // pool cannot reuse it.
      threadManager.threadPool.shutdown();
      threadManager.threadPool = null;
    }
    threadManager.handler = null;
  }

}
