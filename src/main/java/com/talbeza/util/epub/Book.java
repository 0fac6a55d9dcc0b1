package com.talbeza.util.epub;

import java.net.URI;
import java.util.Date;
import java.util.List;

public
interface Book {

  /** スパイン アイテムの一覧を返す。
   * @return スパイン順を維持した、スパイン アイテムの配列。
   */
  public abstract
  SpineItem[] getSpineItems();

  /** 本のページ進行方向を返す。
   * @return ページ進行方向を表す値。
   */
  public abstract
  int getSize();

  /** @return タイトル、null でもよい。 */
  public abstract
  String getTitle();

  /** @return 著者の一覧。 */
  public abstract
  String[] getAuthors();

  /**
   * 本の最終更新日時を取得
   * @return 本が最後に変更された日時。変更日時が含まれていなかった時はnullを返す
   */
  public abstract
  Date getModified();


  /** ナビ最上位の要素を返す。
   * @return ナビゲーションの要素の配列。null の場合は、ナビゲーションがない本。
   */
  public abstract
  TopNavItem[] getNavItems();

  /** 指定した種別を持つ最初のナビゲーションリストを返す。
   * @return 該当するナビゲーションリスト、なければ null。
   */
  public abstract
  NavList getNavListByType(String navType);

  /** 指定したキーに対応する文字列の一覧を返す。
   * @return 文字列の一覧。
   */
  public abstract
  List<String> getRefs(String prop);

  /** ナビゲーションの一項目を表すインターフェイス。*/
  public abstract
  interface NavItem {
    /** ナビゲーション項目のタイトルを返す。
     */
    public abstract
    String getTitle();
       
    public abstract
    URI getHref();
       
    public abstract
    String getHrefText();
  
    /** 入れ子を直接表すのではなく、項目の深さを表す負でない整数を返す。
     * @return 0 で頂点、1 で第一階層。
     */
    public abstract
    int getNest();
  
    public abstract
    boolean isHidden();

  }

  /** スパイン アイテムのインターフェイス */
  public abstract
  interface SpineItem {
    /** スパイン アイテムのレンディション情報を返す。
     */
    public abstract
    Rendition getMediaType();

    /** スパイン順を返す。
     * @return スパイン順を表す値。
     */
    public abstract
    int getOrder();

    /** このスパイン アイテムが表す、あるいは含むリソースを返す。
     * @return リソースの配列。
     */
    public abstract
    Resource[] getResources();

  }

  /** ナビ最上位の要素のインターフェイス。 */
  public abstract
  interface TopNavItem extends NavItem {
  }

  /** ナビゲーションリストのインターフェイス */
  public abstract
  interface NavList {
    /** このナビゲーションリストに含まれる要素を返す。
     * @return ナビゲーションリスト上で順序どおりに並んでいる要素の配列。
     */
    public abstract
    NavItem[] getItems();

    /** このナビゲーションリストの種別一覧を返す。
     * @return 種別の配列か、空配列。
     */
    public abstract
    String[] getTypes();

  }
}
