package com.talbeza.android.nfbookreader;

import java.util.EventListener;

/**
 * ページに関するイベントを通知するリスナー。
 */
public interface PageListener extends EventListener {

}
