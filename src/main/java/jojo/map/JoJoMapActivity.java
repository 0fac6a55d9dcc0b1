package jojo.map;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class JoJoMapActivity extends FragmentActivity implements OnCompletionListener {
	/**
	 * Page address from the Intent, also used as the base for audio files: everything before its
	 * last '/' plus "/assets/" forms each sound path.
	 */
	private String url;
	/**
	 * Falls back to 0 when the Intent has no "id" extra.
	 */
	long mapId;
	WebView webView;
	/**
	 * Null until the background load returns a record; written from worker threads by loadMapData
	 * and MarkerSaveTask, read by getMarkList on the UI thread.
	 */
	JoJoMap map;
	DynamoDBMapper dynamoMapper;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * worker threads run on the UI thread.
	 */
	Handler handler = new Handler();
	private MediaPlayer bgmPlayer;
	/**
	 * One prepared player per sound-effect file name, reused on later plays and released in
	 * onDestroy.
	 */
	private Map<String, MediaPlayer> sePlayers = new HashMap<String, MediaPlayer>();
	private float bgmVolume = 0.3f;
	private float seVolume = 0.1f;
	/**
	 * File name of the track loaded in bgmPlayer; lets playBGM skip reloading the same track, and
	 * is reset to null on a load failure so a retry reloads.
	 */
	private String currentBgm = null;
	/**
	 * Null when the Intent carries no such extra, in which case getReadingProgress replies with an
	 * empty object.
	 */
	private Map<String, Integer> readingProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Extract Intent contents.
		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		mapId = intent.getLongExtra("id", 0);
		readingProgress = (HashMap<String, Integer>) intent.getSerializableExtra("readingProgress");
		// Passed to clearCache below, where true also deletes the cached disk files.
		boolean cacheClear = intent.getBooleanExtra("cacheClear", false);
		// Same preference file and keys that setMapVolume writes, so volumes persist across
		// launches.
		SharedPreferences preferences = getSharedPreferences("GameMap", MODE_PRIVATE);
		bgmVolume = preferences.getFloat("BgmVolume", 0.3f);
		seVolume = preferences.getFloat("SeVolume", 0.1f);

		// BGM用MediaPlayerの生成
		bgmPlayer = new MediaPlayer();
		// The completion listener restarts the track, which is what makes the BGM loop.
		bgmPlayer.setOnCompletionListener(this);

		// WebView準備
		webView = new WebView(this);
		webView.clearCache(cacheClear);
		setContentView(webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setAllowFileAccessFromFileURLs(true);
		// Both URL overloads delegate to handleAppCallback: returning true stops the WebView from
		// loading the URL itself, and false lets ordinary links load normally.
		webView.setWebViewClient(new WebViewClient() {
			@TargetApi(24)
			@Override
			public final boolean shouldOverrideUrlLoading(
					WebView view, WebResourceRequest request) {
				Uri uri = request.getUrl();
				return handleAppCallback(uri);					// 成功時trueを返す
			}
			@SuppressWarnings("deprecation")
			@Override
			public final boolean shouldOverrideUrlLoading(WebView view,
					String url) {
				Uri uri = Uri.parse(url);
				return handleAppCallback(uri);					// 成功時trueを返す
			}
			@Override
			public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		        ErrorDialogFragment dialog = new ErrorDialogFragment();
		        Bundle dialogArgs = new Bundle();
		        dialogArgs.putString("Title", null);
		        dialogArgs.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
		        dialog.setArguments(dialogArgs);
		        dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
			@TargetApi(23)
			@Override
			public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Failures of subresources such as images are ignored; only a failed main page
				// triggers the dialog.
				if (!request.isForMainFrame()) return;
		        ErrorDialogFragment dialog = new ErrorDialogFragment();
		        Bundle dialogArgs = new Bundle();
		        dialogArgs.putString("Title", null);
		        dialogArgs.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
		        dialog.setArguments(dialogArgs);
		        dialog.show(getSupportFragmentManager(), "ErrorDialog");
			}
		});

		// アノテーション地点を読み込み
		map = null;
		CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(),
				"ap-northeast-1:YOUR_IDENTITY_POOL_ID", Regions.AP_NORTHEAST_1);
		AmazonDynamoDBClient dynamoClient = new AmazonDynamoDBClient(credentialsProvider);
		dynamoClient.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
		dynamoMapper = new DynamoDBMapper(dynamoClient);
		// The DynamoDB load makes a network call, so it runs on its own thread and hands results
		// back through handler.
		final Runnable loadMapData = new Runnable() {
			@Override
			public void run() {
				boolean getMapResult = true;
				try {
					// Any exception, network failure included, is treated as a failed load.
					map = dynamoMapper.load(JoJoMap.class, mapId);
				} catch (Exception e) {
				    getMapResult = false;
				}
				if (getMapResult) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							// webView becomes null in onDestroy, so a load finishing after the
							// activity is gone skips the page.
							if (webView != null) webView.loadUrl(url);
						}
					});
				} else {
			        // The dialog is built on the worker thread but shown through handler on the UI
			        // thread.
			        final ErrorDialogFragment dialog = new ErrorDialogFragment();
			        Bundle dialogArgs = new Bundle();
			        dialogArgs.putString("Title", null);
			        dialogArgs.putString("Message", "データを取得できませんでした。接続状況をご確認ください。");
			        dialog.setArguments(dialogArgs);
			        handler.post(new Runnable() {
			            @Override
			            public void run() {
			                dialog.show(getSupportFragmentManager(), "ErrorDialog");
			            }
			        });
				}
			}
		};
		new Thread(loadMapData).start();
	}

	// BGMをループ再生する
	@Override
	public void onCompletion(MediaPlayer player) {
		// Only bgmPlayer registers this listener, so sound effects play once and stop.
		player.start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing here and starting in onResume keeps the BGM silent while the activity is not in
		// the foreground.
		if (bgmPlayer != null) bgmPlayer.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (bgmPlayer != null) bgmPlayer.start();
	}

	@Override
	protected void onDestroy() {
		// Players are released before the WebView is torn down; webView is set to null so the
		// guarded page load in loadMapData sees that it is gone.
		bgmPlayer.stop();
		bgmPlayer.release();
		for (MediaPlayer player : sePlayers.values()) {
			player.release();
		}
		sePlayers.clear();

		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
	    // Back does not finish directly; the confirm dialog's YES button does.
	    DialogFragment newFragment = new ExitConfirmDialogFragment();
	    newFragment.show(getSupportFragmentManager(), "dialog");
	}

	// app-callback://<命令>/<コールバック名>/<引数>... 形式のURLを処理する
	private boolean handleAppCallback(Uri uri) {
		// Stays true for any app-callback URL, including unknown commands. It turns false only for
		// other schemes, for getReadingProgress without a callback, or for setMark with fewer than
		// two segments.
		boolean processed = true;
		if ("app-callback".equals(uri.getScheme())) {
			String hostName = uri.getHost();
			if (hostName.equals("exit")) {
				finish();
			} else if (hostName.equals("getReadingProgress")) {
				List<String> paramList = uri.getPathSegments();
				if (paramList.size() > 0) {
					StringBuilder paramBuilder = new StringBuilder("var param={");
					if (readingProgress != null) {
						boolean first = true;
						for (Map.Entry<String, Integer> entry : readingProgress.entrySet()) {
							if (!first) paramBuilder.append(",");
							paramBuilder.append('\'').append(entry.getKey()).append('\'');
							paramBuilder.append(":");
							// Values are quoted, so {"c1":3} becomes "javascript:var
							// param={'c1':'3'};onProgress(param);".
							paramBuilder.append('\'').append(entry.getValue()).append('\'');
							first = false;
						}
					}
					paramBuilder.append("}");
					String script = String.format("javascript:%s;%s(param);", paramBuilder.toString(), paramList.get(0));
					webView.loadUrl(script);
				} else {
					processed = false;
				}
			} else if (hostName.equals("setMark")) {
				List<String> paramList = uri.getPathSegments();
				// Segments are callback, flag, then marker ids: setMark/done/1/a/b maps both a and
				// b to "1". The save runs on a new thread, and MarkerSaveTask calls the callback
				// only on success.
				if (paramList.size() >= 2) {
					String flag = paramList.get(1);
					Map<String, String> markers = new HashMap<String, String>();
					for (int i = 2; i < paramList.size(); i++) {
						markers.put(paramList.get(i), flag);
					}
					String callback = paramList.get(0);
					MarkerSaveTask asyncTask = new MarkerSaveTask(this, markers, callback);
					new Thread(asyncTask).start();
				} else {
					processed = false;
				}
			} else if (hostName.equals("getMarkList")) {
				List<String> paramList = uri.getPathSegments();
				if (paramList.size() > 0) {
					Map<String, String> markList = null;
					// map is still null before the load finishes, and then the page receives an
					// empty object.
					if (map != null) markList = map.getMarkers();
					StringBuilder paramBuilder = new StringBuilder("var param={");
					if (markList != null) {
						boolean first = true;
						for (Map.Entry<String, String> entry : markList.entrySet()) {
							if (!first) paramBuilder.append(",");
							paramBuilder.append("'");
							paramBuilder.append(entry.getKey());
							paramBuilder.append("'");
							paramBuilder.append(":");
							// Unlike reading progress, values are written unquoted, so they reach
							// the page as script expressions, for example {'a':1}.
							paramBuilder.append(entry.getValue());
							first = false;
						}
					}
					paramBuilder.append("}");
					String script = String.format("javascript:%s;%s(param);", paramBuilder.toString(), paramList.get(0));
					webView.loadUrl(script);
				}
			} else if (hostName.equals("jumpContent")) {
				List<String> paramList = uri.getPathSegments();
				if (paramList.size() > 0) {
					String contentId = paramList.get(0);
			        Intent sendContentIdIntent = new Intent("ACTION_SEND_CONTENT_ID");
			        sendContentIdIntent.putExtra("KEY_CONTENT_ID", contentId);
					// LocalBroadcastManager delivers the content id only to receivers inside this
					// app, and the map screen then closes.
					LocalBroadcastManager.getInstance(this).sendBroadcast(sendContentIdIntent);
			        finish();
				}
			} else if (hostName.equals("playBGM")) {
				List<String> paramList = uri.getPathSegments();
				// Segments are callback and file name; asking for the current track leaves it
				// playing rather than restarting it.
				if (paramList.size() > 1) {
					String bgmFile = paramList.get(1);
					if (currentBgm == null || !currentBgm.equals(bgmFile)) {
						currentBgm = bgmFile;
						int pos = url.lastIndexOf('/');
						// For example, a url of a/b/index.html with bgm.mp3 gives
						// a/b/assets/bgm.mp3.
						String bgmPath = url.substring(0, pos) + "/assets/" + bgmFile;
						try {
							// reset returns the player to idle so a new source can be set; prepare
							// runs synchronously, so the reply below is sent after loading ends.
							bgmPlayer.reset();
							bgmPlayer.setDataSource(bgmPath);
							bgmPlayer.prepare();
							bgmPlayer.setVolume(bgmVolume, bgmVolume);
							bgmPlayer.start();
						} catch (IOException e) {
							currentBgm = null;
						}
					}
					StringBuilder paramBuilder = new StringBuilder("var param={");
					paramBuilder.append("}");
					// The callback is called even when loading failed.
					String script = String.format("javascript:%s;%s(param);", paramBuilder.toString(), paramList.get(0));
					webView.loadUrl(script);
				}
			} else if (hostName.equals("playSE")) {
				List<String> paramList = uri.getPathSegments();
				if (paramList.size() > 1) {
					MediaPlayer seplayer;
					String seFile = paramList.get(1);
					// Only files that prepared successfully are cached, so a failing file is
					// retried on each request.
					if (sePlayers.containsKey(seFile)) {
						seplayer = sePlayers.get(seFile);
					} else {
						seplayer = new MediaPlayer();
						int pos = url.lastIndexOf('/');
						String sePath = url.substring(0, pos) + "/assets/" + seFile;
						try {
							seplayer.setDataSource(sePath);
							seplayer.prepare();
							sePlayers.put(seFile, seplayer);
						} catch (IOException e) {
							seplayer.release();
							seplayer = null;
						}
					}
					if (seplayer != null) {
						// Rewinding lets a repeated effect restart from the beginning whether or
						// not the previous play has ended.
						seplayer.seekTo(0);
						seplayer.setVolume(seVolume, seVolume);
						seplayer.start();
					}
					StringBuilder paramBuilder = new StringBuilder("var param={");
					paramBuilder.append("}");
					String script = String.format("javascript:%s;%s(param);", paramBuilder.toString(), paramList.get(0));
					webView.loadUrl(script);
				}
			} else if (hostName.equals("setMapVolume")) {
				List<String> paramList = uri.getPathSegments();
				// Segments are BGM volume then SE volume, with no callback; an unparsable value
				// falls back to its default. The new SE volume takes effect on the next playSE.
				if (paramList.size() > 1) {
					try {
						bgmVolume = Float.parseFloat(paramList.get(0));;
					} catch (NumberFormatException e) {
						bgmVolume = 0.3f;
					}
					try {
						seVolume = Float.parseFloat(paramList.get(1));;
					} catch (NumberFormatException e) {
						seVolume = 0.1f;
					}
					if (bgmPlayer != null) bgmPlayer.setVolume(bgmVolume, bgmVolume);
					SharedPreferences preferences = getSharedPreferences("GameMap", MODE_PRIVATE);
					preferences.edit()
						.putFloat("BgmVolume", bgmVolume)
						.putFloat("SeVolume", seVolume)
						.commit();
				}
			} else if (hostName.equals("getMapVolume")) {
				List<String> paramList = uri.getPathSegments();
				if (paramList.size() > 0) {
					StringBuilder paramBuilder = new StringBuilder("var param={bgm:");
					// Locale.US forces a '.' decimal separator so the script parses it, for
					// example 0.3f becomes bgm:0.300000.
					paramBuilder.append(String.format(Locale.US, "%f", bgmVolume));
					paramBuilder.append(",se:");
					paramBuilder.append(String.format(Locale.US, "%f", seVolume));
					paramBuilder.append("}");
					String script = String.format("javascript:%s;%s(param);", paramBuilder.toString(), paramList.get(0));
					webView.loadUrl(script);
				}
			}
		} else {
			processed = false;
		}
		return processed;
	}

    /**
     * Title and message come from the arguments bundle; OK finishes the hosting activity, so every
     * error ends the map screen.
     */
    public static final class ErrorDialogFragment extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            String title = getArguments().getString("Title");
            String message = getArguments().getString("Message");
            builder.setTitle(title);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	getActivity().finish();
                }
            });
            return builder.create();
        }
    }

    public static final class ExitConfirmDialogFragment extends DialogFragment {
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("終了確認");
            builder.setMessage("「物語を地図でたどる」を終了してTOPページに戻ります。");
            builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                	getActivity().finish();
                }
            });
            // NO only dismisses the dialog and leaves the activity running.
            builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            return builder.create();
        }
    }
}
