package com.talbeza.android.nfbookreader.render;

/**
 * ページの PageProvider を生成します．
 */
public abstract class PageFactory<P extends AbstractPageView> {

    /**
     * 単一のページを生成します。
     * @param viewer unit to be printed
     * @return the provider for the specified view
     */
    public abstract PageProvider createPage(P viewer);

    /**
     * 2ページをまとめたスプレッドを生成します。
     * @param leftPage on the left side
     * @param rightPage on the right side
     * @return the provider for the specified pair
     */
    public abstract PageProvider createSpread(P leftPage, P rightPage);

    /**
     * デフォルトのPageFactory
     */
    public static final class DefaultPageFactory extends PageFactory<AbstractPageView> {
        private final boolean rightToLeft;
        private final boolean fitWidth;

        public DefaultPageFactory(boolean rightToLeft, boolean fitWidth) {
            this.rightToLeft = rightToLeft;
            this.fitWidth = fitWidth;
        }

        @Override
        public final PageProvider createPage(AbstractPageView viewer) {
            return new PageViewDelegate(viewer);
        }

        @Override
        public final PageProvider createSpread(AbstractPageView left, AbstractPageView right) {
            // When one page is missing, a DelegatingPage built from the other page takes its
            // place.
            if (left == null) {
                left = new DelegatingPage(right, fitWidth);
            } else if (right == null) {
                right = new DelegatingPage(left, fitWidth);
            }
            return new SpreadSheet(left, right, rightToLeft);
        }
    }
}
