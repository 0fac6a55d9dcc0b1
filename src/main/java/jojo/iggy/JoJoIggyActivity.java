/*
 * Hosts a web game in a full-screen WebView and answers its requests, which the page makes by
 * navigating to app-callback URLs whose host names a command and whose path segments carry a
 * callback function name and arguments. onCreate reads the launch extras and stored volumes and
 * builds the DynamoDB mapper. It then loads the item record on a worker thread, and only after
 * that loads the game URL on the main thread. handleAppCallback dispatches each command to stored
 * parameters, screenshots under external storage, image sharing, sound playback or volume
 * settings. It replies by loading a javascript: URL that defines param and calls the named
 * function. The record in data is shared with SetParamsTask, which merges and saves it off the
 * main thread.
 */
package jojo.iggy;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The activity owns the WebView, both audio stores and the loaded record. handler is created along
 * with the activity, so Runnables that worker threads post through it run on the main thread.
 */
public class JoJoIggyActivity extends FragmentActivity implements MediaPlayer.OnCompletionListener {
    // 参照用URL
    private String gameUrl;
    // 固有ID
    long itemId;
    // 既読状況
    private Map<String, Integer> readingProgress;
    // 表示用WebView
    WebView webView;
    // DynamoDBの保存データ
    JoJoIggy data;
    // DynamoBDマッパー
    DynamoDBMapper dynamoMapper;
    // runOnUiThread代替
    Handler handler = new Handler();

    // エラーダイアログ
    public static final class ErrorDialogFragment extends DialogFragment {
        /**
         * Builds a non-cancelable alert from the Title and Message arguments. Its only button
         * finishes the hosting activity, so any error shown this way ends the game screen. Every
         * caller here passes a null title, which leaves just the message.
         */
        @Override
        public final Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());
            final String title = getArguments().getString("Title");
            final String msg = getArguments().getString("Message");
            dialog_builder.setTitle(title);
            dialog_builder.setMessage(msg);
            dialog_builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    getActivity().finish();
                }
            });

            setCancelable(false);

            return dialog_builder.create();
        }
    }

    // 確認ダイアログ
    public static final class QuitConfirmDialogFragment extends DialogFragment {
        /**
         * YES finishes the activity. NO has an empty handler, so the dialog simply closes and the
         * game continues.
         */
        @Override
        public final Dialog onCreateDialog(final Bundle savedInstanceState) {
            final AlertDialog.Builder dialog_builder = new AlertDialog.Builder(getActivity());

            dialog_builder.setTitle("終了確認");
            dialog_builder.setMessage("「イギー人間に飼われる」を終了してTOPページに戻ります。");
            dialog_builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                    getActivity().finish();
                }
            });
            dialog_builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(final DialogInterface dialog, final int which) {
                }
            });

            return dialog_builder.create();
        }
    }

    // 効果音関連
    private MediaPlayer bgmPlayer;
    /**
     * Effect players are cached by file name so that a repeated effect reuses a prepared player
     * instead of loading it again. They are released in onDestroy.
     */
    private Map<String, MediaPlayer> sePlayers = new HashMap<>();
    /**
     * The same 0.1 and 0.3 serve as preference defaults in onCreate and as fallbacks in
     * setIggyVolume; onCreate overwrites these initial values.
     */
    private float bgmVolume = (float) 0.1;
    private float seVolume = (float) 0.3;
    /**
     * Name of the track last set on bgmPlayer; playBGM compares against it so that asking for the
     * same track does not restart it.
     */
    private String currentBgm = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 他画面からのパラメータ受け取り
        final Intent intent = getIntent();
        // Launch extras: the page to show, the record key (0 if absent), a progress map that
        // getReadingProgress hands back to the page, and whether to clear the WebView cache.
        gameUrl = intent.getStringExtra("url");
        itemId = intent.getLongExtra("id", 0L);
        readingProgress = (HashMap<String, Integer>) intent.getSerializableExtra("readingProgress");
        final boolean cacheClear = intent.getBooleanExtra("cacheClear", false);

        // パラメータ読み込み
        final SharedPreferences pref = getSharedPreferences("GameIggy",MODE_PRIVATE);
        // Volumes saved by setIggyVolume in the same GameIggy preferences carry over between
        // launches.
        bgmVolume = pref.getFloat("BgmVolume",(float) 0.1);
        seVolume = pref.getFloat("SeVolume",(float) 0.3);

        bgmPlayer = new MediaPlayer();
        // onCompletion restarts the player when a track ends, which makes the BGM loop.
        bgmPlayer.setOnCompletionListener(this);

        // WebView表示準備
        webView = new WebView(this);
        // キャッシュクリア
        webView.clearCache(cacheClear);
        setContentView(webView);
        // JavaScriptの有効化
        webView.getSettings().setJavaScriptEnabled(true);
        // Lets pages loaded from file URLs read other file URLs.
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        // Both shouldOverrideUrlLoading overloads route into handleAppCallback, the request form
        // on newer platforms and the string form on older ones. Returning true keeps the WebView
        // from navigating to an app-callback URL.
        webView.setWebViewClient(new WebViewClient() {
            // アプリ固有コールバック検知
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleAppCallback(request.getUrl());
            }

            @Override
            public final boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleAppCallback(Uri.parse(url));
            }

            // オフライン状態の表示処理
            @Override
            public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The older callback reports only failures of the main page, so it shows the error
                // dialog without filtering.
                final ErrorDialogFragment dialog_fragment = new ErrorDialogFragment();
                final Bundle dialog_arguments = new Bundle();
                dialog_arguments.putString("Title", null);
                dialog_arguments.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
                dialog_fragment.setArguments(dialog_arguments);
                dialog_fragment.show(getSupportFragmentManager(), "ErrorDialog");
            }

            @Override
            public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The newer callback fires for every resource, so failures of subresources such as
                // images are ignored and only a main-frame failure shows the dialog.
                if (!request.isForMainFrame()) return;
                final ErrorDialogFragment dialog_fragment = new ErrorDialogFragment();
                final Bundle dialog_arguments = new Bundle();
                dialog_arguments.putString("Title", null);
                dialog_arguments.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
                dialog_fragment.setArguments(dialog_arguments);
                dialog_fragment.show(getSupportFragmentManager(), "ErrorDialog");
            }
        });

        // data stays null until the worker thread finishes. While it is null, getMyParam sends an
        // empty object and SetParamsTask creates a new record.
        data = null;

        // 【Cognito】認証プロバイダー生成準備
        final CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(),
                "ap-northeast-1:YOUR_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1);

        // 【Dynamo】データ読み込み
        // DynamoDBClient生成
        final AmazonDynamoDBClient client = new AmazonDynamoDBClient(credentialsProvider);
        // 東京リージョン
        client.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        // マッパーを生成
        dynamoMapper = new DynamoDBMapper(client);

        // データ取得処理
        // 【Dynamo】取得データセット
        final Runnable task = new Runnable() {
            @Override
            public final void run() {
                // 取得状態
                boolean isLoad = true;
                try {
                    // The mapper call is a network request, which Android does not allow on the
                    // main thread, hence the separate thread.
                    data = dynamoMapper.load(JoJoIggy.class, itemId);
                } catch (Exception e) {
                    // データエラーが起きた場合
                    isLoad = false;
                    new StringBuilder("e=").append(e);
                }
                // The game page is loaded only after the record fetch returns, so the page's
                // requests see the fetched record. On failure the page is never loaded; the error
                // dialog is posted instead, and its OK finishes the activity. Both branches post
                // through handler because WebView and fragment calls must run on the main thread.
                if (isLoad) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            webView.loadUrl(gameUrl);
                        }
                    });
                } else {
                    // エラーダイアログ表示
                    final ErrorDialogFragment dialog_fragment = new ErrorDialogFragment();
                    final Bundle dialog_arguments = new Bundle();
                    dialog_arguments.putString("Title", null);
                    dialog_arguments.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
                    dialog_fragment.setArguments(dialog_arguments);
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            dialog_fragment.show(getSupportFragmentManager(), "ErrorDialog");
                        }
                    });
                }
            }
        };
        // データ読み取り
        new Thread(task).start();
    }

    /**
     * BGM再生完了
     * ループ再生
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ループ再生
        mediaPlayer.start();
    }

    /**
     * タブが裏に移る
     * BGMを一時停止
     */
    @Override
    protected void onPause(){
        super.onPause();

        // Pause keeps the track position, so onResume continues from where it stopped.
        if (bgmPlayer != null) bgmPlayer.pause();
    }

    /**
     * タブが表に移る
     */
    @Override
    protected void onResume(){
        super.onResume();

        if (bgmPlayer != null) bgmPlayer.start();
    }

    /**
     * アプリ終了
     * BGMを終了
     */
    @Override
    protected void onDestroy() {
        // Each cached effect player is released along with the BGM player, and the map is cleared
        // so that no released player can be looked up again.
        bgmPlayer.stop();
        bgmPlayer.release();
        for (MediaPlayer player : sePlayers.values()) {
            player.release();
        }
        sePlayers.clear();

        webView.stopLoading();
        // Detaching both clients before destroy stops callbacks such as onReceivedError from
        // reaching this activity after it has gone.
        webView.setWebChromeClient(null);
        webView.setWebViewClient(null);
        webView.destroy();
        webView = null;

        super.onDestroy();
    }

    /**
     * 終了確認ダイアログ
     */
    @Override
    public void onBackPressed() {
        // Back never finishes the activity directly; the confirmation dialog decides.
        DialogFragment di = new QuitConfirmDialogFragment();
        di.show(getSupportFragmentManager(),"dialog");
    }


    // アプリ内コールバックルール
    // exit : アプリを終了
    private boolean handleAppCallback(Uri uri) {
        boolean isProcessed = true;

        if (!"app-callback".equals(uri.getScheme())) {
            // 対応するルールが内
            isProcessed = false;
        } else {
            final String host = uri.getHost();
            if (host.equals("exit")) {
                // 終了処理
                finish();
            }
            else if (host.equals("getMyParam")) {
                // 自身のパラメータを返す
                final List<String> pathSegments = uri.getPathSegments();
                // getMyParam/<fn>: builds an object literal from the stored params, inserting keys
                // and values exactly as stored, so a string value must already carry its own
                // quotes. For example, level→3 and name→'a' produce var
                // param={level:3,name:'a'};fn(param);. With no record or no params, the page gets
                // an empty object.
                if (pathSegments.size() > 0) {
                    Map<String, String> map = null;
                    if (data != null) map = data.getParams();
                    final StringBuilder builder = new StringBuilder();
                    builder.append("var param={");
                    if (map != null) {
                        boolean isFirst = true;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            if (!isFirst) builder.append(",");
                            builder.append(entry.getKey()).append(":").append(entry.getValue());
                            isFirst = false;
                        }
                    }
                    builder.append("}");
                    // 返却値を含むインタフェースのメソッドを実行
                    final String script = String.format("javascript:%s;%s(param);", builder.toString(), pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
            else if (host.equals("setParams")) {
                // データ登録
                final List<String> pathSegments = uri.getPathSegments();
                final int size = pathSegments.size();
                // setParams/<fn>/<key>/<value>/...: the pairs after the callback name become a
                // map. For example, segments [fn,a,1,b,2] give a=1 and b=2; with [fn,a,1,b] the
                // unpaired b is dropped because i < size - 1 fails at i=3. Saving runs on a new
                // thread in SetParamsTask, which calls fn once the store succeeds. With only the
                // callback name, nothing is saved or called.
                if (size > 1) {
                    final Map<String, String> map = new HashMap<>();
                    for (int i=1;i<size;i+=2) {
                        if (i < size - 1) map.put(pathSegments.get(i), pathSegments.get(i + 1));
                    }
                    // 登録に使ったコールバック
                    final String callbackName = pathSegments.get(0);
                    // 【Dynamo】データセット
                    final Runnable task = new SetParamsTask(this, map, callbackName);
                    // データ登録
                    new Thread(task).start();
                }
            }
            else if (host.equals("imageUpload")) {
                // 画像をローカルストレージにセット
                final List<String> pathSegments = uri.getPathSegments();
                // imageUpload/<fn>/<data>: stores the second segment's text unchanged in <external
                // files>/<itemId>/shot/<epoch millis>.dat, creating the folders on first use.
                // Millisecond names of equal length sort lexicographically in time order, which is
                // the order the index in imageDownload and twitter follows. A write failure is
                // ignored, and fn is still called with an empty param.
                if (pathSegments.size() >= 2) {
                    // ローカルファイル格納対象フォルダ取得
                    final File rootDir = getExternalFilesDir(null);
                    final File gameDir = new File(rootDir, String.valueOf(itemId));
                    final File itemDir = new File(gameDir, "shot");
                    if (!itemDir.exists()) {
                        itemDir.mkdirs();
                    }
                    final String fileName = String.valueOf(new Date().getTime());
                    final File dataFile = new File(itemDir, fileName + ".dat");
                    try {
                        FileOutputStream fos = new FileOutputStream(dataFile.getAbsolutePath());
                        fos.write(pathSegments.get(1).getBytes());
                        fos.close();
                    } catch (IOException e) {
                        // 保存エラー
                    }
                    // 呼び出し元のコールバック呼び出し（param渡し無し）
                    final String script = String.format("javascript:%s;%s(param);", "var param={}", pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
            else if (host.equals("imageDownload")) {
                // 画像をローカルストレージから取得
                final List<String> pathSegments = uri.getPathSegments();
                // imageDownload/<fn>/<index>: replies with imageCount and, when the index is in
                // range, the text of that file as dataUrl. A non-numeric index falls back to 0,
                // the oldest file. For example, three shots with index 1 give
                // {imageCount:3,dataUrl:'...'} from the second oldest, while index 5 gives only
                // {imageCount:3}.
                if (pathSegments.size() >= 2) {
                    // 画像指定
                    int index = 0;
                    try {
                        index = Integer.parseInt(pathSegments.get(1));
                    } catch (NumberFormatException e) {
                        // 数値変換エラーは先頭の画像に適用
                    }
                    // ローカルファイル格納対象フォルダ指定
                    final File rootDir = getExternalFilesDir(null);
                    final File gameDir = new File(rootDir, String.valueOf(itemId));
                    final File itemDir = new File(gameDir, "shot");
                    if (!itemDir.exists()) {
                        itemDir.mkdirs();
                    }
                    File[] list = itemDir.listFiles();
                    // Sorting by path gives the index a fixed meaning across calls, since
                    // listFiles returns files in no set order.
                    Arrays.sort(list);
                    final StringBuilder builder = new StringBuilder();
                    // 返却値の組み立て
                    builder.append("var param={");
                    builder.append("imageCount:").append(list.length);
                    if (index < list.length) {
                        final StringBuilder dataBuilder = new StringBuilder();
                        try {
                            // ファイル読書
                            BufferedReader br = new BufferedReader(new FileReader(list[index]));
                            String str;
                            // readLine drops line breaks, so the contents are joined onto one
                            // line, which keeps the quoted literal on one line too.
                            while ((str = br.readLine()) != null) {
                                dataBuilder.append(str);
                            }
                            br.close();
                        } catch (IOException e) {
                            // 読み込みエラー
                        }
                        builder.append(",dataUrl:'").append(dataBuilder.toString()).append("'");
                    }
                    builder.append("}");
                    // 返却値を含むインタフェースのメソッドを実行
                    final String script = String.format("javascript:%s;%s(param);", builder.toString(), pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
            else if (host.equals("twitter")) {
                // Twitter連携
                final List<String> pathSegments = uri.getPathSegments();
                // twitter/<fn>/<index>: picks a stored shot the same way as imageDownload. It
                // decodes the Base64 after the first comma of the shot's data URL into data.jpg
                // under external files, then offers the image with a fixed text through a send
                // intent aimed at one package. fn is called only when the file is read and
                // contains a comma; an index out of range or a read error calls nothing.
                if (pathSegments.size() >= 2) {
                    // 画像指定
                    int index = 0;
                    try {
                        index = Integer.parseInt(pathSegments.get(1));
                    } catch (NumberFormatException e) {
                        // 数値変換エラーは先頭の画像に適用
                    }
                    // ローカルファイル格納対象フォルダ指定
                    final File rootDir = getExternalFilesDir(null);
                    final File gameDir = new File(rootDir, String.valueOf(itemId));
                    final File itemDir = new File(gameDir, "shot");
                    if (!itemDir.exists()) {
                        itemDir.mkdirs();
                    }
                    File[] list = itemDir.listFiles();
                    Arrays.sort(list);
                    if (index < list.length) {
                        final StringBuilder builder = new StringBuilder();
                        try {
                            // ファイル読書
                            BufferedReader br = new BufferedReader(new FileReader(list[index]));
                            String str;
                            while ((str = br.readLine()) != null) {
                                builder.append(str);
                            }
                            br.close();
                            final String dataUrl = builder.toString();

                            // コールバック
                            final String callbackName = pathSegments.get(0);

                            // 画像の複写先パス取得
                            final File imageFile = new File(getExternalFilesDir(null), "data.jpg");

                            // For example, in data:image/jpeg;base64,XXXX the comma sits at index
                            // 22, leaving XXXX for decoding.
                            final int start = dataUrl.indexOf(',');
                            if (start >= 0) {
                                final byte[] binary = Base64.decode(dataUrl.substring(start + 1), Base64.DEFAULT);
                                try {
                                    FileOutputStream out = new FileOutputStream(imageFile);
                                    out.write(binary);
                                    out.close();
                                } catch (Exception e) {
                                }

                                // ツイッター投稿
                                // twitterにインテントを送る
                                final Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_SEND);
                                intent.setPackage("com.twitter.android");
                                intent.setType("image/jpeg");
                                intent.putExtra(Intent.EXTRA_TEXT, "イギー人間に飼われる");
                                // FileProvider builds the content URI under the authority package
                                // name plus .fileprovider, and the read-grant flag lets the
                                // receiving app open the file.
                                intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile));
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                                // If no app accepts the intent, the launch throws and a toast is
                                // shown instead; the page callback still runs afterwards.
                                try {
                                    // twitterを起動
                                    startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    // twitterアプリが無いなら
                                    Toast.makeText(this, "ツイッターアプリがインストールされていません。", Toast.LENGTH_LONG).show();
                                }

                                // 呼び出し元のコールバック呼び出し（param渡し無し）
                                final String script = String.format("javascript:%s;%s(param);", "var param={}", callbackName);
                                // ページの指定メソッド呼び出し
                                webView.loadUrl(script);
                            }

                        } catch (IOException e) {
                            // 読み込みエラー
                        }
                    }
                }
            }
            else if (host.equals("getReadingProgress")) {
                // 既読状況を返す
                final List<String> pathSegments = uri.getPathSegments();
                // getReadingProgress/<fn>: sends the progress map from the launch intent with both
                // keys and values quoted, for example {'ch1':'3','ch2':'0'}. A null map gives an
                // empty object. This is the only command that reports itself unhandled, which
                // happens when no callback name is given.
                if (pathSegments.size() > 0) {
                    final StringBuilder builder = new StringBuilder();
                    builder.append("var param={");
                    if (readingProgress != null) {
                        boolean isFirst = true;
                        for (Map.Entry<String, Integer> entry : readingProgress.entrySet()) {
                            if (!isFirst) builder.append(",");
                            builder.append('\'').append(entry.getKey()).append('\'').append(":")
                                    .append('\'').append(entry.getValue()).append('\'');
                            isFirst = false;
                        }
                    }
                    builder.append("}");
                    // 返却値を含むインタフェースのメソッドを実行
                    final String script = String.format("javascript:%s;%s(param);", builder.toString(), pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                } else {
                    // 対応するルールが内
                    isProcessed = false;
                }
            }
            else if (host.equals("playBGM")) {
                // BGM再生
                final List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 1) {
                    final String bgmFileName = pathSegments.get(1);
                    // 同じ曲であれば再生しない
                    if (currentBgm == null || !currentBgm.equals(bgmFileName)) {
                        currentBgm = bgmFileName;
                        final int begin = gameUrl.lastIndexOf('/');
                        final String bgmUrl = gameUrl.substring(0, begin) + "/assets/" + bgmFileName;
                        try{
                            // reset returns the player to idle so a new source can be set while a
                            // track is playing. prepare is synchronous, so it can block while the
                            // source streams.
                            bgmPlayer.reset();
                            bgmPlayer.setDataSource(bgmUrl);
                            bgmPlayer.prepare();
                            bgmPlayer.setVolume(bgmVolume, bgmVolume);
                            bgmPlayer.start();
                        }catch(IOException e){
                            // エラー
                        }
                    }

                    // 呼び出し元のコールバック呼び出し（param渡し無し）
                    final String script = String.format("javascript:%s;%s(param);", "var param={}", pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
            else if (host.equals("playSE")) {
                // 効果音の再生
                final List<String> pathSegments = uri.getPathSegments();
                if (pathSegments.size() > 1) {
                    final String seFileName = pathSegments.get(1);
                    final MediaPlayer player;
                    // 既存のものがあればそれを使う
                    if (sePlayers.containsKey(seFileName)) {
                        player = sePlayers.get(seFileName);
                    }
                    else {
                        player = new MediaPlayer();
                        final int begin = gameUrl.lastIndexOf('/');
                        final String seUrl = gameUrl.substring(0, begin) + "/assets/" + seFileName;
                        try{
                            player.setDataSource(seUrl);
                            player.prepare();
                            sePlayers.put(seFileName,player);
                        }catch(IOException e){
                            // エラー
                            player.release();
                        }
                    }

                    // The identity check plays only a player that made it into the cache. A player
                    // whose prepare failed was released and never stored, so get returns null and
                    // nothing plays.
                    if (sePlayers.get(seFileName) == player) {
                        player.seekTo(0);
                        player.setVolume(seVolume, seVolume);
                        player.start();
                    }

                    // 呼び出し元のコールバック呼び出し（param渡し無し）
                    final String script = String.format("javascript:%s;%s(param);", "var param={}", pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
            else if (host.equals("setIggyVolume")) {
                // 音量を設定する
                final List<String> pathSegments = uri.getPathSegments();
                // setIggyVolume/<bgm>/<se>: unlike the other commands, this one has no callback
                // segment; both segments are volumes, and each falls back to its default when it
                // cannot be parsed. The BGM volume applies at once, while the effect volume
                // applies on the next playSE. Both values are stored for the next launch.
                if (pathSegments.size() > 1) {
                    try {
                        bgmVolume = Float.parseFloat(pathSegments.get(0));
                    } catch (NumberFormatException e) {
                        // 数値変換エラーは既定値を適用
                        bgmVolume = (float) 0.1;
                    }
                    try {
                        seVolume = Float.parseFloat(pathSegments.get(1));
                    } catch (NumberFormatException e) {
                        // 数値変換エラーは既定値を適用
                        seVolume = (float) 0.3;
                    }

                    if (bgmPlayer != null) bgmPlayer.setVolume(bgmVolume, bgmVolume);

                    // パラメータ保存
                    getSharedPreferences("GameIggy", MODE_PRIVATE)
                            .edit()
                            .putFloat("BgmVolume", bgmVolume)
                            .putFloat("SeVolume", seVolume)
                            .commit();
                }
            }
            else if (host.equals("getIggyVolume")) {
                // 音量を返す
                final List<String> pathSegments = uri.getPathSegments();
                // getIggyVolume/<fn>: Locale.US keeps the dot as decimal separator, so the literal
                // stays valid JavaScript in any locale. %f prints six decimals, for example
                // {bgm:0.100000,se:0.300000}.
                if (pathSegments.size() > 0) {
                    final String rtnScript = String.format(Locale.US, "var param={bgm:%f,se:%f}", bgmVolume, seVolume);
                    // 返却値を含むインタフェースのメソッドを実行
                    final String script = String.format("javascript:%s;%s(param);", rtnScript, pathSegments.get(0));
                    // ページの指定メソッド呼び出し
                    webView.loadUrl(script);
                }
            }
        }

        return isProcessed;
    }

}
