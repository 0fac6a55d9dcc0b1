package com.talbeza.android.nfbookreader.render;

/**
* ページの描画位置と倍率の情報
*/
public final class PageLayoutInfo {

   private final float offsetX;

   private final float offsetY;

   public final float scale;

   /**
    * Boxed, so it can be null as well as true or false.
    */
   public final Boolean flipped;

   /**
    * @param offsetX 描画開始座標 x
    * @param offsetY 描画開始座標 y
    * @param scale  倍率
    * @param flipped 反転しているかどうか
    */
   public PageLayoutInfo(float offsetX, float offsetY, float scale, Boolean flipped) {
       this.offsetX = offsetX;
       this.offsetY = offsetY;
       this.scale = scale;
       this.flipped = flipped;
   }
}
