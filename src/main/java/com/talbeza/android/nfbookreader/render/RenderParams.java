/*
 * Carries a draw result: a future for the work, its quality, its tile mode and an optional label.
 * Every constructor ends in the three-argument one, which rejects null arguments. The shorter
 * constructors supply a new SettableFuture, GOOD quality and PLAIN mode as defaults.
 */
package com.talbeza.android.nfbookreader.render;

import com.talbeza.guava.base.Preconditions;

public final class RenderParams {

  public final com.talbeza.guava.util.concurrent.ListenableFuture<?> source;

  public final TileMode options;

  /**
   * Mutable after construction; every constructor overwrites this initializer.
   */
  public Quality quality = Quality.GOOD;

  public String label = null;

  public RenderParams(com.talbeza.guava.util.concurrent.ListenableFuture<?> source, Quality quality, TileMode options) {

    this.source = Preconditions.checkNotNull(source);
    this.quality = Preconditions.checkNotNull(quality);
    this.options = Preconditions.checkNotNull(options);
  }

  public RenderParams() {

    this(TileMode.PLAIN);
  }

  public RenderParams(Quality quality) {

    this(quality, TileMode.PLAIN);
  }

  public RenderParams(TileMode options) {

    this(Quality.GOOD, options);
  }

  private RenderParams(Quality quality, TileMode options) {

    this(com.talbeza.guava.util.concurrent.SettableFuture.create(), quality, options);
  }

  /**
   * The only constructor that sets label; all the others leave it null.
   */
  public RenderParams(String label) {

    this(Quality.GOOD, TileMode.PLAIN);
    this.label = label;
  }

}
