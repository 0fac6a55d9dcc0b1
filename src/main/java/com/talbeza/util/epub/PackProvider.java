package com.talbeza.util.epub;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** パックファイルを読み込んで Book 実装 (JsonBook) を返す EpubContainer 実装。
 * @see ContainerBook Book 実装 (OpfBook) を返す EpubContainer 実装
 */
 abstract
public class PackProvider implements EpubContainer {
  private final class PackEntry {
    /** エントリを識別する名前 */
    public final String name;
    /** パック ファイルへのパス
     * 基本的には {@code name + "_pack.json"} */
    public final String path;
    
    private Book book;
    
    public PackEntry(String name, String path) {
      this.name = name;
      this.path = path;
    }
    
    /** このエントリが指すパック ファイルを読み込んで、その内容を表す {@link Book} を返す。
     * @return <code>loadBook()</code> を初めて呼んだときは新しい {@link JsonBook JsonBook}、以降は常にそのとき返したインスタンスを返す。
     * @throws IOException エントリの取得に失敗した場合
     */
    public final Book loadBook() throws IOException {
      if (book == null)
        book = new JsonBook(PackProvider.this, path);
      return book;
    }
  }

  private List<PackEntry> packs = null;

  public PackProvider() {
    this.packs = new ArrayList<PackEntry>();
  }

  @Override
  public final Book getNavigation() {
    if (packs.isEmpty() || !"configuration_pack.json".equals(packs.get(0).path)) {
      packs.add(0, new PackEntry("", "configuration_pack.json"));
    }
    PackEntry pack = packs.get(0);
    try {
      return pack.loadBook();
    } catch ( IOException exc ) {
      return null;
    }
  }

  @Override
  public final Book getEntry( String name ) {
    for (PackEntry pack : packs) {
      if (name.equals(pack.name)) {
        try {
          return pack.loadBook();
        } catch ( IOException exc ) {
          return null;
        }
      }
    }

    // 該当するエントリが存在しない場合
    PackEntry pack = new PackEntry(name, name + "_pack.json");
    packs.add(pack);
    try {
      return pack.loadBook();
    } catch (IOException exc) {
      return null;
    }
  }
}
