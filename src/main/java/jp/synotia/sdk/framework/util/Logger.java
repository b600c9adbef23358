/*
 * Static logging front end: each call writes to Android Log under one shared tag and then forwards
 * the same level, tag and message to an optional LogOutput hook. The one-argument overloads gate
 * verbose and debug on debugCondition and info, warn and error on defaultCondition; with no
 * LogCondition set, the latter are written and the former are suppressed. All settings are static
 * and shared by every caller in the process.
 */
package jp.synotia.sdk.framework.util;

import android.util.Log;

/**
 * ロギングを行うクラス.
 */
public class Logger {
  private static String tag = "";
  private static LogCondition condition;
  private static LogOutput output;
  /**
   * Values equal Android's Log priorities, so a LogOutput receives the same level numbers the
   * platform uses.
   */
  public static final int VERBOSE = android.util.Log.VERBOSE;
  public static final int DEBUG = android.util.Log.DEBUG;
  public static final int INFO = android.util.Log.INFO;
  public static final int WARN = android.util.Log.WARN;
  public static final int ERROR = android.util.Log.ERROR;

  /**
   * ロギング処理の条件を決めるコールバック用Interface.<br>
   */
  public static interface LogCondition {

    /**
     * info, warn, errorの条件を返却する.<br>
     *
     * @return ログを出力するかどうか
     */
    public boolean defaultCondition();

    /**
     * verbose, debugの条件を返却する.<br>
     *
     * @return ログを出力するかどうか
     */
    public boolean debugCondition();
  }

  /**
   * ロギング出力処理をカスタマイズするためのInterface.<br>
   */
  public static interface LogOutput {

    /**
     * ログ出力時に呼び出される.<br>
     *
     * @param level ログレベル
     * @param tag ログ出力時のタグ
     * @param message 出力する文字列
     */
    public void output(int level, String tag, String message);

    /**
     * 例外ログ出力時に呼び出される.<br>
     *
     * @param tagExp ログ出力時のタグ
     * @param message 出力する文字列
     * @param e 例外
     */
    public void exception(String tagExp, String message, Throwable e);
  }

  public static boolean defaultCondition() {
    // No condition set means info, warn and error are always logged.
    return condition == null || condition.defaultCondition();
  }

  public static boolean debugCondition() {
    // No condition set means verbose and debug are never logged.
    return condition == null ? false : condition.debugCondition();
  }

  public static void v(boolean cond, String message) {
    if (cond) {
      // A null message is written as the text null, while the hook receives the original value,
      // which may be null.
      Log.v(tag, orNullText(message));
      outputLog(VERBOSE, tag, message);
    }
  }

  public static void v(String message) {
    v(debugCondition(), message);
  }

  public static void i(boolean cond, String message) {
    if (cond) {
      Log.i(tag, orNullText(message));
      outputLog(INFO, tag, message);
    }
  }

  public static void i(String message) {
    i(defaultCondition(), message);
  }

  public static void d(boolean cond, String message) {
    if (cond) {
      Log.d(tag, orNullText(message));
      outputLog(DEBUG, tag, message);
    }
  }

  public static void d(String message) {
    d(debugCondition(), message);
  }

  public static void w(boolean cond, String message) {
    if (cond) {
      Log.w(tag, orNullText(message));
      outputLog(WARN, tag, message);
    }
  }

  public static void w(String message) {
    w(defaultCondition(), message);
  }

  public static void e(boolean cond, String message, Throwable e) {
    if (cond) {
      Log.e(tag, orNullText(message), e);
      // Calls with a throwable go to the hook's exception method rather than output, so no level
      // is passed for them.
      exceptionLog(tag, message, e);
    }
  }

  public static void e(String message, Throwable e) {
    e(defaultCondition(), message, e);
  }

  public static void e(boolean cond, String message) {
    if (cond) {
      Log.e(tag, orNullText(message));
      outputLog(ERROR, tag, message);
    }
  }

  public static void e(String message) {
    e(defaultCondition(), message);
  }

  /**
   * Replacing the condition affects every later one-argument call; null restores the built-in
   * defaults.
   */
  public static void setDefaultCondition(LogCondition cond) {
    condition = cond;
  }

  public static void setTag(String newTag) {
    tag = newTag;
  }

  /**
   * Does nothing until setOutput supplies a hook; setOutput(null) turns forwarding off again.
   */
  private static void outputLog(int logLevel, String tag, String message) {
    if (output != null) {
      output.output(logLevel, tag, message);
    }
  }

  private static void exceptionLog(String tag, String message, Throwable e) {
    if (output != null) {
      output.exception(tag, message, e);
    }
  }

  /**
   * ログを呼び出しごとにユーザー任意の処理を行うことを可能にする.<br>
   * 例えば、外部のサーバーへログを送信することも可能となる。
   * 
   * @param newOutput アウトプット
   */
  public static void setOutput(LogOutput newOutput) {
    output = newOutput;
  }

  private static String orNullText(String message) {
    return message == null ? "null" : message;
  }
}
