/*
 * Saves the parameters sent by the page's setParams command. run executes on its own thread and
 * merges the map into the activity's shared record, creating a record for the current item if none
 * was loaded. It also copies selected keys into item-specific preferences. It then stores the
 * record through the activity's DynamoDB mapper and posts either the page callback or the error
 * dialog to the main thread through the activity's handler.
 */
package jojo.iggy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;

// Dynamoデータセット
final class SetParamsTask implements Runnable {
    final JoJoIggyActivity activity;
    final Map params;
    final String callbackName;

    SetParamsTask(JoJoIggyActivity activity, Map params, String callbackName) {
        this.activity = activity;
        this.params = params;
        this.callbackName = callbackName;
    }

    @Override
    public final void run() {
        // A null record means the load found none, so a fresh record keyed by itemId is created to
        // give the save something to store.
        if(activity.data == null)
        {
            activity.data = new JoJoIggy();
            activity.data.setId(activity.itemId);
        }
        activity.data.addParams(params);
        // Only strollFinishTime, slotTime and keys starting with cb are copied, into preferences
        // named GameIggy plus the item id, such as GameIggy42. Other keys go only to the store.
        SharedPreferences.Editor editor = activity.getSharedPreferences("GameIggy"+activity.itemId,Context.MODE_PRIVATE).edit();
        if(activity.data.getParams() != null)
        {
            for (Object item : params.entrySet()) {
                Map.Entry entry = (Map.Entry)item;
                if(((String)entry.getKey()).equals("strollFinishTime"))
                {
                    editor.putString((String)entry.getKey(),(String)entry.getValue());
                }
                if(((String)entry.getKey()).equals("slotTime"))
                {
                    editor.putString((String)entry.getKey(),(String)entry.getValue());
                }
                if(((String)entry.getKey()).startsWith("cb"))
                {
                    editor.putString((String)entry.getKey(),(String)entry.getValue());
                }
            }
        }
        editor.commit();
        boolean saved = true;
        try {
            activity.dynamoMapper.save(activity.data);
        } catch (Exception e) {
            saved = false;
            new StringBuilder("e=").append(e);
        }
        if (saved) {
            // 通信成功
            final String script = String.format("javascript:%s;%s(param);", "var param={}", callbackName);
            activity.handler.post(new LoadScriptRunnable(this, script));
        } else {
            // エラーダイアログ表示
            final JoJoIggyActivity.ErrorDialogFragment dialog_fragment = new JoJoIggyActivity.ErrorDialogFragment();
            final Bundle dialog_arguments = new Bundle();
            dialog_arguments.putString("Title", null);
            dialog_arguments.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
            dialog_fragment.setArguments(dialog_arguments);
            activity.handler.post(new Runnable() {
                @Override
                public final void run() {
                    dialog_fragment.show(activity.getSupportFragmentManager(), "ErrorDialog");
                }
            });
        }
    }
}
