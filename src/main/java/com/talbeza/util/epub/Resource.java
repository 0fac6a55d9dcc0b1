package com.talbeza.util.epub;

/** マニフェスト上のコンテンツを表すインターフェイス。
 */
public abstract
interface Resource {

  /** コンテンツ ファイルが持つ識別子を返す。
   * @return マニフェスト上の id。
   */
  public abstract
  String getId(); //XXX id を返すのでいいのか？

  /** コンテンツ ファイルのパスを返す。
   * @return {@link EpubContainer} 内の相対パス、あるいは相対パスとして解決できない場合は null。
   */
  public abstract
  String getPath();

  /** コンテンツ ファイルの形式を返す。
   * @return MIME メディア タイプ。
   */
  public abstract
  String getMediaType();

 

  /** @return 領域情報、ない場合は null
   */
  Rect2 getMeta();

  /** @return 付加情報、ない場合は null
   */
  Object getExtra();

}
