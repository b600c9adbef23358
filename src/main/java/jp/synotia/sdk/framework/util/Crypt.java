package jp.synotia.sdk.framework.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 暗号アルゴリズムを提供するクラス.
 */
public class Crypt {
  /**
   * Instances come only from create, which sets transformation, algorithm and cipher; iv stays
   * null until the first encrypt.
   */
  private String transformation = null;
  private String algorithm = null;
  private Cipher cipher = null;
  private byte[] iv = null;

  private Crypt() {
  }

  /**
   * インスタンスを生成する.<br>
   *
   * @param transformation(アルゴリズム例：AES/ECB/PKCS5Padding)<br>
   *        詳細は{@link Cipher#getInstance(String)}に準ずる.
   * @throws NoSuchPaddingException パディングが存在しない場合
   * @throws NoSuchAlgorithmException アルゴリズムがプロバイダにない場合
   * @return インスタンス
   */
  public static Crypt create(String transformation)
      throws NoSuchPaddingException, NoSuchAlgorithmException {
    Crypt instance = new Crypt();
    // The key algorithm is the text before the first '/', for example "AES/CBC/PKCS5Padding" gives
    // "AES". A name with no '/' is used whole, and a null transformation throws here.
    int algIdx = transformation.indexOf('/');
    if (algIdx < 0) {
      instance.algorithm = transformation;
    } else {
      instance.algorithm = transformation.substring(0, algIdx);
    }
    instance.transformation = transformation;

    // One Cipher per instance, re-initialised on every encrypt and decrypt. The shared cipher and
    // iv state make an instance unsuitable for concurrent use.
    instance.cipher = Cipher.getInstance(transformation);
    return instance;
  }

  /**
   * インスタンスを生成する.<br>
   * 以下のアルゴリズムが使用される<br>
   * transformation:AES/CBC/PKCS5Padding.
   *
   * @throws NoSuchAlgorithmException アルゴリズムがプロバイダにない場合
   * @throws NoSuchPaddingException パディングが存在しない場合
   * @return インスタンス
   */
  public static Crypt create() throws NoSuchAlgorithmException,
      NoSuchPaddingException {
    // cipher
    String transformation = "AES/CBC/PKCS5Padding";
    return create(transformation);
  }

  /**
   * セキュアな乱数の取得.<br>
   *
   * @param size バイトの長さ
   * @return 乱数
   */
  public static byte[] createRandomBytes(int size) {
    if (size < 0) {
      throw new IllegalArgumentException("size is negative");
    }

    byte[] ret = new byte[size];
    // A size of 0 returns an empty array.
    SecureRandom srand = new SecureRandom();
    srand.nextBytes(ret);
    return ret;
  }

  /**
   * hmac_sha256.
   *
   * @param data 対象データ(nullはNG!!!)
   * @param key 鍵(nullはNG!!!)
   * @return 暗号化されたバイト配列
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws NoSuchAlgorithmException アルゴリズムがない場合
   * @see #createMac(String, byte[], byte[]) HMACsha256以外の暗号化を行う場合はこちらのメソッドを使用.
   */
  public static byte[] hmacSha256(byte[] data, byte[] key)
      throws NoSuchAlgorithmException, InvalidKeyException {
    return createMac("HmacSHA256", data, key);
  }

  /**
   * 暗号化を行う.<br>
   * HMACsha256を指定したい場合は{@link #hmacSha256(byte[], byte[])}を使用してください.
   *
   * @param algorighm アルゴリズム(HmacMD5またはHmacSHA1またはHmacSHA256またはHmacSHA384またはHmacSHA512) nullの場合、
   *        HmacSHA256
   * @param data 対象データ(nullはNG!!!)
   * @param key 鍵(nullはNG!!!)
   * @return 暗号化されたバイト配列
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws NoSuchAlgorithmException アルゴリズムがプロバイダにない場合
   */
  public static byte[] createMac(String algorighm, byte[] data, byte[] key)
      throws NoSuchAlgorithmException, InvalidKeyException {
    if (data == null || key == null) {
      throw new NullPointerException("data or key is null");
    }

    String algorithm = algorighm;
    // A null or empty name falls back to HmacSHA256. The key spec and the Mac use the same name so
    // the key matches the Mac.
    if (algorithm == null || algorithm.isEmpty()) {
      algorithm = "HmacSHA256";
    }

    SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
    Mac mac = Mac.getInstance(algorithm);
    mac.init(secretKey);
    // The output length depends on the algorithm, for example 32 bytes for HmacSHA256.
    return mac.doFinal(data);
  }

  private void checkTransformation() {
    if (transformation == null) {
      throw new NullPointerException("transformation is null");
    }
  }

  /**
   * 初期化ベクター.
   *
   * @return 初期化時のバイト列
   */
  public byte[] getIv() {
    // This is the IV of the cipher's last init, including a decrypt. It is null before any init
    // and for modes without an IV, such as ECB.
    return cipher.getIV();
  }

  /**
   * 暗号化を行う.<br>
   * CBCモードの際にはこちらのメソッドを使う.
   *
   * @param data 対象データ
   * @param key 鍵
   * @return 暗号化されたバイト配列
   * @throws InvalidAlgorithmParameterException 以下のパターン
   *         <ul>
   *         <li>現在の鍵に対応するアルゴリズムに適さないアルゴリズムパラメータの場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要であるのに、{@link #getIv()}が{@code null}を戻す場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要ないのに、{@link #getIv()}が{@code null}を戻さない場合</li>
   *         </ul>
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws BadPaddingException パディングが無効の場合
   * @throws IllegalBlockSizeException ブロックサイズが合わない場合
   */
  public byte[] encrypt(byte[] data, byte[] key) throws
      InvalidAlgorithmParameterException, InvalidKeyException,
      BadPaddingException, IllegalBlockSizeException {
    return encrypt(data, null, key);
  }

  /**
   * 暗号化を行う.<br>
   *
   * @param data 対象データ(nullはNG!!!)
   * @param iv 初期化ベクター nullを指定した場合、新しい初期化ベクターを使用する({@link #getIv()}で取得できる)
   * @param key 鍵(nullはNG!!!)
   * @return 暗号化されたバイト配列
   * @throws InvalidAlgorithmParameterException 以下のパターン
   *         <ul>
   *         <li>現在の鍵に対応するアルゴリズムに適さないアルゴリズムパラメータの場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要であるのに、{@link #getIv()}が{@code null}を戻す場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要ないのに、{@link #getIv()}が{@code null}を戻さない場合</li>
   *         </ul>
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws BadPaddingException パディングが無効の場合
   * @throws IllegalBlockSizeException ブロックサイズが合わない場合
   */
  public byte[] encrypt(byte[] data, byte[] iv, byte[] key) throws
      InvalidAlgorithmParameterException, InvalidKeyException,
      BadPaddingException, IllegalBlockSizeException {
    if (data == null || key == null) {
      throw new NullPointerException("data or key is null");
    }
    checkTransformation();

    byte[] currentIv = iv;
    if (currentIv == null && this.iv != null) {
      // 前回の初期化ベクターは使い回さず、同じ長さの新しいものを生成する
      currentIv = createRandomBytes(this.iv.length);
    }
    // With no IV given on the first call, paramSpec stays null and the provider picks the IV
    // itself; for CBC that is a random IV, readable through getIv afterwards.
    IvParameterSpec paramSpec = null;
    if (currentIv != null) {
      paramSpec = new IvParameterSpec(currentIv);
    }
    SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
    if (paramSpec != null) {
      cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
    } else {
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
    }
    // Stores the IV actually used, so the two-argument decrypt can reuse it and the next encrypt
    // knows its length. For modes without an IV this stays null, so later calls keep using the
    // parameterless init.
    this.iv = cipher.getIV();
    return cipher.doFinal(data);
  }

  /**
   * 復号化を行う.<br>
   * CBCモードの際にはこちらのメソッドを使う.
   *
   * @param data 復号化するデータ
   * @param key 鍵
   * @return 復号化されたバイト配列
   * @throws InvalidAlgorithmParameterException 以下のパターン
   *         <ul>
   *         <li>現在の鍵に対応するアルゴリズムに適さないアルゴリズムパラメータの場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要であるのに、{@link #getIv()}が{@code null}を戻す場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要ないのに、{@link #getIv()}が{@code null}を戻さない場合</li>
   *         </ul>
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws BadPaddingException パディングが無効の場合
   * @throws IllegalBlockSizeException ブロックサイズが合わない場合
   */
  public byte[] decrypt(byte[] data, byte[] key) throws
      InvalidAlgorithmParameterException, InvalidKeyException,
      BadPaddingException, IllegalBlockSizeException {
    return decrypt(data, null, key);
  }

  /**
   * 復号化を行う.<br>
   *
   * @param data 復号化するデータ(nullはNG!!!)
   * @param iv 初期化ベクター nullを指定した場合、前回の暗号化で使われた初期化ベクターを使用する
   * @param key 鍵(nullはNG!!!)
   * @return 復号化されたバイト配列
   * @throws InvalidAlgorithmParameterException 以下のパターン
   *         <ul>
   *         <li>現在の鍵に対応するアルゴリズムに適さないアルゴリズムパラメータの場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要であるのに、{@link #getIv()}が{@code null}を戻す場合</li>
   *         <li>ブロックモードによってパラメータの指定が必要ないのに、{@link #getIv()}が{@code null}を戻さない場合</li>
   *         </ul>
   * @throws InvalidKeyException 無効な鍵の場合
   * @throws BadPaddingException パディングが無効の場合
   * @throws IllegalBlockSizeException ブロックサイズが合わない場合
   */
  public byte[] decrypt(byte[] data, byte[] iv, byte[] key) throws
      InvalidAlgorithmParameterException, InvalidKeyException,
      BadPaddingException, IllegalBlockSizeException {
    if (data == null || key == null) {
      throw new NullPointerException("data or key is null");
    }
    checkTransformation();

    byte[] currentIv = iv;
    // Falls back to the IV of the last encrypt on this instance, so an encrypt/decrypt pair on one
    // instance round-trips. Decrypt never updates this.iv, so data encrypted elsewhere needs its
    // IV passed in.
    if (currentIv == null) {
      currentIv = this.iv;
    }
    IvParameterSpec paramSpec = null;
    if (currentIv != null) {
      paramSpec = new IvParameterSpec(currentIv);
    }
    SecretKeySpec secretKey = new SecretKeySpec(key, algorithm);
    if (paramSpec != null) {
      cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
    } else {
      cipher.init(Cipher.DECRYPT_MODE, secretKey);
    }

    return cipher.doFinal(data);
  }
}
