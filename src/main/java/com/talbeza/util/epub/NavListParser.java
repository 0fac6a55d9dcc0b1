/*
 * Turns the JSON nav-lists array into Book.NavList objects. For each list object, every entry of
 * its items array becomes one NavItem built with the LinkBuilder, and those items are collected in
 * the EntryBuilder until the list's types are set and the list is built. Missing or unreadable
 * optional keys fall back to null, zero, false or an empty array. A missing items array or a
 * non-object element stops parsing, and the lists finished so far are returned. The builders and
 * the result list are instance state, so results accumulate across parse calls on one parser.
 */
package com.talbeza.util.epub;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class NavListParser {

  private final NavBuilders.EntryBuilder itemBuilder = new NavBuilders.EntryBuilder();
  private final NavBuilders.LinkBuilder listBuilder = new NavBuilders.LinkBuilder();
  /**
   * This list is never cleared, so a second parse call returns the earlier lists as well.
   */
  private final List<Book.NavList> lists = new ArrayList<Book.NavList>();

  public NavListParser() {
  }

  private static String getStringOrNull(JSONObject obj, String key) {
    String result = null;
    try {
      // Any JSONException from the lookup, such as a missing key, yields null.
      result = obj.getString(key);
    } catch (JSONException exc) {
      // no such key; do nothing
    }
    return result;
  }

  private static int getIntOrZero(JSONObject obj, String key) {
    int result = 0;
    try {
      // A missing or unreadable value yields 0, which is also the top nesting depth.
      result = obj.getInt(key);
    } catch (JSONException exc) {
      // no such key; do nothing
    }
    return result;
  }

  private static boolean getBooleanOrFalse(JSONObject obj, String key){
    boolean result = false;
    try {
      result = obj.getBoolean(key);
    } catch (JSONException exc) {
      // no such key; do nothing
    }
    return result;
  }

  private static String[] getStringArray(JSONObject obj, String key){
    ArrayList<String> list = new ArrayList<String>();
    try {
      // A missing key or non-array value yields an empty array. If a later element cannot be read,
      // the elements read before it are kept.
      JSONArray array = obj.getJSONArray(key);
      for(int i=0; i < array.length(); i++){
        list.add(array.getString(i));
      }
    } catch(JSONException exc){
      // no such key; do nothing
    }
    String[] result = new String[list.size()];
    list.toArray(result);
    return result;
  }

  public final List<? extends Book.NavList> parse(JSONArray obj){
    try{
      // それぞれのリストを処理する
      for(int i = 0; i < obj.length(); i++){
        // ビルダーを初期化
        itemBuilder.reset();
        // A JSONException here or on the items lookup ends the whole parse, including any
        // remaining lists.
        JSONObject listobj = obj.getJSONObject(i);
        JSONArray items = listobj.getJSONArray("items");

        // リスト内の各項をパース
        for(int j=0; j < items.length(); j++){
          JSONObject item = items.getJSONObject(j);
          String href = getStringOrNull(item, "href");
          String label = getStringOrNull(item, "label");
          int nest = getIntOrZero(item, "nest");
          String[] types = getStringArray(item, "type");
          boolean hidden = getBooleanOrFalse(item, "hidden");
          // The builder is reset for each entry so that values from the previous item do not carry
          // over.
          listBuilder.reset();
          if (href != null) {
            try {
              // URI.create rejects bad syntax with IllegalArgumentException, and the item is then
              // kept without an href.
              listBuilder.href = URI.create(href);
            } catch (IllegalArgumentException exc) {
              // URIとして解釈できない; hrefなしとして扱う
            }
          }
          listBuilder.append(label);
          listBuilder.setDepth(nest);
          listBuilder.setTypes(types);
          listBuilder.hidden = hidden;
          // The built item is added to the current list in source order.
          Book.NavItem link = listBuilder.build();

          // リストに項目を追加
          itemBuilder.addChild(link);
        }
        // リストの情報を格納
        String[] listTypes = getStringArray(listobj, "types");
        // The list types are set after all items have been added, just before the list is built.
        itemBuilder.setTypes(listTypes);
        // 処理したリストをparseの戻り値に格納
        lists.add(itemBuilder.build());
      }
    } catch (JSONException exc){
      // 解析を打ち切る
    }
    // The caller receives the field itself, not a copy.
    return lists;
  }
}
