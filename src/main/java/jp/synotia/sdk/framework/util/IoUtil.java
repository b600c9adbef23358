/*
 * Reads an input stream fully into a byte array or a string, and copies one stream into another,
 * in 8192-element chunks until read reports end of stream. readStream buffers through streamPipe
 * and leaves the input open, while readStreamToString closes it through its reader.
 */
package jp.synotia.sdk.framework.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 入出力をサポートするクラス.
 */
public class IoUtil {

  /**
   * Streamを読み込む.<br>
   *
   * @param stream ストリーム(nullはNG!!!)
   * @throws IOException ファイル入出力に失敗
   * @return バイト配列
   */
  public static byte[] readStream(InputStream stream) throws IOException {
    if (stream == null) {
      throw new NullPointerException("stream is null");
    }

    ByteArrayOutputStream buf = new ByteArrayOutputStream();
    try {
      streamPipe(stream, buf);
      return buf.toByteArray();
    } finally {
      // Closing a ByteArrayOutputStream has no effect; the caller's input stream is not closed
      // here.
      buf.close();
    }
  }

  /**
   * Streamを読み込み文字列に変換する.<br>
   *
   * @param stream ストリーム(nullはNG!!!)
   * @param charCode 文字コード UTF-8 nullを指定した場合UTF-8とみなす
   * @throws IOException ファイル入出力に失敗
   * @return 変換された文字列
   */
  public static String readStreamToString(InputStream stream, String charCode) throws IOException {
    if (stream == null) {
      throw new NullPointerException("stream is null");
    }

    // An unsupported charset name fails in the InputStreamReader constructor with
    // UnsupportedEncodingException, an IOException.
    if (charCode == null || charCode.isEmpty()) {
      charCode = "UTF-8";
    }

    BufferedReader reader = null;
    StringBuilder ret = new StringBuilder();
    try {
      reader = new BufferedReader(new InputStreamReader(stream, charCode));
      char[] buf = new char[8192];

      while (true) {
        int lenRead = reader.read(buf);
        if (lenRead < 0) {
          break;
        }

        ret.append(buf, 0, lenRead);
      }
    } finally {
      if (reader != null) {
        // Closing the reader also closes the stream passed in.
        reader.close();
      }
    }

    return ret.toString();
  }

  /**
   * 入出力をパイプでつなぐ.<br>
   *
   * @param in 入力(nullはNG!!!)
   * @param out 出力(nullはNG!!!)
   * @throws IOException 入出力に失敗
   */
  public static void streamPipe(InputStream in, OutputStream out) throws
      IOException {
    if (in == null || out == null) {
      throw new NullPointerException("input or output stream is null");
    }

    byte[] buf = new byte[8192];
    while (true) {
      int lenRead = in.read(buf);
      if (lenRead < 0) {
        break;
      }

      // A read may fill less than the buffer, so only lenRead bytes are written; the output is
      // neither flushed nor closed here.
      out.write(buf, 0, lenRead);
    }
  }
}
