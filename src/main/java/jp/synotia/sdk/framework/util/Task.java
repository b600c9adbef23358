package jp.synotia.sdk.framework.util;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * 非同期でタスク実行するクラス.
 * 
 * @param <T> 結果の型
 */
public abstract class Task<T> implements Runnable, OnFinishedListener<T> {
  /**
   * saveErrorState rejects 0, so statusCode is SUCCESS exactly while no error state has been
   * saved.
   */
  public static final int SUCCESS = 0;
  public static final int ERROR_TASK_FAILED = -1;
  public static final int ERROR_EXCEPTION = -2;
  /**
   * volatile because cancel is normally called from a different thread than run.
   */
  private volatile boolean canceled = false;
  private int statusCode = SUCCESS;
  private boolean failed = false;
  private OnFinishedListener<T> listener = null;
  private ErrorStatus errorStatus = null;

  /**
   * エラーステータス情報.
   */
  public static class ErrorStatus {
    private int errorCode;
    private String errorMessage;
    private Exception exception;

    /**
     * エラーステータスクラスのコンストラクタ.
     * 
     * @param errorCode エラーコード
     * @param errorMessage エラーメッセージ
     * @param exception エラー時の例外(存在しない場合はnullを設定)
     */
    public ErrorStatus(int errorCode, String errorMessage,
        Exception exception) {
      this.errorCode = errorCode;
      this.errorMessage = errorMessage;
      this.exception = exception;
    }

    /**
     * エラーコードの取得.
     * 
     * @return 処理過程で発生したエラーに応じたコード
     */
    public int getErrorCode() {
      return errorCode;
    }

    /**
     * エラーメッセージの取得.
     * 
     * @return 処理過程で発生したエラーメッセージ
     */
    public String getErrorMessage() {
      return errorMessage;
    }

    /**
     * エラーの例外を取得する.<br>
     * 
     * @return 処理過程で発生した例外(発生していない場合はnull)
     */
    public Exception getException() {
      return exception;
    }
  }

  /**
   * コンストラクタ.
   */
  protected Task() {
  }

  /**
   * コンストラクタ.
   * 
   * @param listener リスナ
   */
  protected Task(OnFinishedListener<T> listener) {
    this.listener = listener;
  }

  /**
   * エラーのステートを保存する(エラーコードは{@link #ERROR_TASK_FAILED}).
   * 
   * @see #saveErrorState(int, String, Exception)
   */
  protected final void saveErrorState() {
    this.saveErrorState(ERROR_TASK_FAILED, "The task is failed.", null);
  }

  /**
   * エラーのステートを保存する.
   * 
   * @param status エラーステータス
   * @param errorMessage エラーメッセージ
   * @see #saveErrorState(int, String, Exception)
   */
  protected final void saveErrorState(int status, String errorMessage) {
    this.saveErrorState(status, errorMessage, null);
  }

  /**
   * エラーのステートを保存する.
   * 
   * @param status エラーステータス
   * @param exception 例外
   * @see #saveErrorState(int, String, Exception)
   */
  protected final void saveErrorState(int status, Exception exception) {
    // The exception must be non-null here, since its message is read.
    this.saveErrorState(status, exception.getMessage(), exception);
  }

  /**
   * エラーのステートを保存する.<br>
   * 保存したステータスは完了通知時に渡される.
   * 
   * @param status エラーステータス
   * @param errorMessage エラーメッセージ
   * @param e 発生した例外(なければnull)
   */
  protected void saveErrorState(int status, String errorMessage, Exception e) {
    if (status == SUCCESS) {
      throw new IllegalArgumentException("Status is same as SUCCESS.");
    }
    this.statusCode = status;
    // A later call replaces the earlier error; only the last one is delivered.
    this.errorStatus = new ErrorStatus(status, errorMessage, e);
    this.failed = true;
  }

  /**
   * エラーのステートが保存されたかを調べる.<br>
   * 
   * @return trueの場合はfailedとする<br>
   */
  protected boolean isFailed() {
    return this.failed;
  }

  /**
   * リスナを設定する.
   * 
   * @param listener リスナ
   */
  public void setOnFinishedListener(OnFinishedListener<T> listener) {
    this.listener = listener;
  }

  /**
   * タスクを中断する.<br>
   * 中断しない場合はonFinishedが呼ばれる.<br>
   * 中断の場合はonFinishedが呼ばれない.<br>
   */
  public final void cancel() {
    this.canceled = true;
  }

  /**
   * タスクが中断されたか調べる.
   * 
   * @return trueの場合はタスクが中断されている
   */
  public final boolean isCanceled() {
    return this.canceled;
  }

  @Override
  public final void run() {
    // すでに中断されている場合は処理しない
    if (this.canceled) {
      // Cancellation is checked before the work, after it, and again on the main thread. The work
      // itself is never interrupted.
      return;
    }

    // Exceptions are not caught here: a throwing doInBackGround delivers no onFinished. Subclasses
    // must catch and save ERROR_EXCEPTION themselves.
    final T result = this.doInBackGround();

    // 中断の場合は結果通知しない
    if (this.canceled) {
      return;
    }

    // ハンドラーをメインスレッドに変える
    ThreadManager.getMainHandler().post(new Runnable() {

      @Override
      public void run() {

        // 中断の場合は結果通知しない
        if (Task.this.canceled) {
          // A cancel made on the main thread after posting but before this runs still suppresses
          // delivery.
          return;
        }

        // 結果を通知する
        Task.this.onFinished(Task.this.statusCode, result, Task.this.errorStatus);
      }
    });
  }

  @Override
  public void onFinished(int statusCode, T result, ErrorStatus errorStatus) {
    // Subclasses may override this to handle the result themselves instead of using a listener.
    if (this.listener != null) {
      this.listener.onFinished(statusCode, result, errorStatus);
    }
  }

  /**
   * バックグラウンドで行う処理.
   * 
   * @return メインスレッドにコールバックする際に渡される値
   */
  public abstract T doInBackGround();

  /**
   * タスクを開始する.<br>
   * {@link ThreadManager#getThreadPool()}のスレッドプールを使用して実行される.
   */
  public final void execute() {
    this.execute(ThreadManager.getThreadPool());
  }

  /**
   * 独自のスレッドプールを使用して実行する.
   * 
   * @param pools スレッドプール
   */
  public final void execute(Executor pools) {
    if (pools == null) {
      throw new NullPointerException("executor is null");
    }
    pools.execute(this);
  }

  /**
   * ハンドラーのキューへこの処理をポストする.
   * 
   * @param handler ハンドラー
   */
  public final void post(Handler handler) {
    if (handler == null) {
      throw new NullPointerException("handler is null");
    }
    // run executes on the handler's thread, but the result is still delivered through the main
    // handler.
    handler.post(this);
  }
}
