package jp.synotia.sdk.framework.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * ストリームを読み込んで値に変換するローダー.
 *
 * @param <T> 読み込み結果の型
 */
public interface StreamLoader<T> {

  /**
   * ストリームを読み込む.
   *
   * @param input 入力ストリーム
   * @throws IOException 読み込みに失敗
   */
  public void load(InputStream input) throws IOException;

  /**
   * 読み込んだ値を取得する.
   *
   * @return 読み込み結果(未完了の場合はnull)
   */
  public T getData();
}
