package jp.synotia.sdk.framework.util;

/**
 * タスク完了時に呼ばれるリスナ.
 *
 * @param <T> 結果の型
 */
public interface OnFinishedListener<T> {

  /**
   * タスク完了時に呼ばれる.
   *
   * @param statusCode ステータスコード
   * @param result 結果
   * @param errorStatus エラーステータス(成功時はnull)
   */
  public void onFinished(int statusCode, T result, Task.ErrorStatus errorStatus);
}
