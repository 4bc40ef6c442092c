/*
 * Robolectric tests of the video players the engine drives: the ExoPlayer view, the MediaPlayer
 * views on a TextureView and on a SurfaceView, and the web-page player. Each test starts the
 * activity and places a player inside DDMActivity.sRootView. It then checks how sources resolve,
 * the controls, letterboxing, video stops and the callbacks logged by EngineLog. The host decodes
 * no media, so the helpers act for the device: deliver pushes ExoPlayer events into the player's
 * listener set, recordPlayers fixes the shadow MediaPlayer's duration and video size, and
 * waitForCallback runs background threads and the main looper together.
 */
package com.fennenia.frameworkV3;

import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;

import com.fennenia.frameworkV3.videoplayer.WebVideoPlayerHelper;
import com.fennenia.frameworkV3.videoplayer.YoutubeVideoPlayer;
import com.fennenia.frameworkV3.view.ViewGroupHelper;
import com.fennenia.frameworkV3.view.ViewHelper;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.util.ListenerSet;
import com.google.android.exoplayer2.video.VideoSize;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import engine.EngineLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayersTest {

    /** Places a player the way the engine does: centre (600, 300), 1000x500, off the root's origin. */
    static <T extends View> T place(T player) {
        // SetFrame takes width and height first, then the centre, so the frame spans x 100 to 1100
        // and y 50 to 550.
        ViewHelper.SetFrame(player, 1000, 500, 600, 300);
        ViewGroupHelper.AddView(DDMActivity.sRootView, player);
        return player;
    }

    static AbsoluteLayout.LayoutParams params(View v) {
        return (AbsoluteLayout.LayoutParams) v.getLayoutParams();
    }

    /** Lets the player's threads and the host's clock run until the engine hears of callback. */
    static void waitForCallback(int callback) throws InterruptedException {
        // Runs up to 300 rounds of 10 ms, about 3 s in all, and stops early once a
        // nativeDoCallback with that number is logged; on timeout it returns quietly and leaves
        // the failure to the caller's assertion.
        for (int i = 0; i < 300 && EngineLog.calls("nativeDoCallback").stream().noneMatch(c -> c.args.get(0).equals(callback)); i++) {
            // The real sleep lets ExoPlayer's own threads make progress; idling the main looper
            // then delivers what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The host decodes no video: the player's own listener set delivers what a device's would. */
    static void deliver(ExoPlayerView view, ListenerSet.Event<Player.Listener> event) {
        // Reads the player's private listener set, which includes the view's own listener, so an
        // event sent here reaches the view the way a device's decoder would send it.
        ListenerSet<Player.Listener> listeners = ReflectionHelpers.getField(view.player, "listeners");
        listeners.sendEvent(-1, event);
    }

    @Test
    public void exoPlayerSourcesControlsAndLifecycle() {
        MainActivity activity = Running.start();
        // 77 is the id the engine later receives in nativeOnVideoStop.
        ExoPlayerView view = place(ExoPlayerView.CreateVideoPlayer(0, 0, 77));

        // The three SetUri calls show the source rules: a URL with a scheme is kept, a leading
        // slash means a path under the files directory, and a bare name is an asset.
        view.SetUri("http://localhost/v.mp4");
        assertEquals("http://localhost/v.mp4", view.player.getCurrentMediaItem().localConfiguration.uri.toString());
        view.SetUri("/v.mp4");
        assertEquals(activity.getFilesDir() + "/v.mp4", view.player.getCurrentMediaItem().localConfiguration.uri.toString());
        view.SetUri("clip.mp4");
        assertEquals("asset:///clip.mp4", view.player.getCurrentMediaItem().localConfiguration.uri.toString());
        // Nothing has been decoded, so the duration stays 0.
        assertEquals(0f, view.getDuration(), 0f);

        view.SetVolume(0.25f);
        assertEquals(0.25f, view.player.getVolume(), 0f);
        // SeekTo takes milliseconds while getPosition answers in seconds, so 1500 ms reads back as
        // 1.5.
        view.SeekTo(1500);
        assertEquals(1.5f, view.getPosition(), 0f);
        view.Play();
        assertTrue(view.IsPlaying());
        // The playing player becomes sCurPlayer, the one the activity's pause and resume reach.
        assertSame(view.player, ExoPlayerView.sCurPlayer);
        Running.idle();
        // The flag is checked only after idling, because it is set through the main looper while
        // playing.
        assertTrue(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        // DDMActivity hands its pause and resume to the playing player.
        Running.controller.pause();
        assertFalse(view.IsPlaying());
        Running.controller.resume();
        assertTrue(view.IsPlaying());
        // Stopping another view leaves this player the one that follows the app's pause.
        place(ExoPlayerView.CreateVideoPlayer(0, 0, 78)).Stop();
        assertSame(view.player, ExoPlayerView.sCurPlayer);

        view.Pause();
        assertFalse(view.IsPlaying());
        Running.idle();
        // Pausing clears the keep-screen-on flag again.
        assertFalse(shadowOf(activity.getWindow()).getFlag(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        view.Stop();
        // Stop clears sCurPlayer, so the activity's pause no longer reaches this player.
        assertNull(ExoPlayerView.sCurPlayer);
        assertTrue(view.IsFinished());
        assertFalse(view.IsPlaying());
    }

    @Test
    public void exoPlayerErrorGoesToTheErrorOrElseTheCompletionCallback() throws Exception {
        MainActivity activity = Running.start();
        File bad = new File(activity.getFilesDir(), "bad.mp4");
        // The file's text is not media, so loading fails on ExoPlayer's background threads.
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a video at all".getBytes());
        }
        ExoPlayerView withError = place(ExoPlayerView.CreateVideoPlayer(0, 0, 1));
        withError.SetErrorCallback(41);
        withError.SetCompletedCallback(42);
        withError.SetUri("/bad.mp4");
        // With an error callback set, the failure goes only to 41 and not to the completion
        // callback 42.
        waitForCallback(41);
        assertEquals("[nativeDoCallback(41)]", EngineLog.calls("nativeDoCallback").toString());
        // After the failure the view still reports buffering.
        assertTrue(withError.IsBuffering());

        ExoPlayerView withoutError = place(ExoPlayerView.CreateVideoPlayer(0, 0, 2));
        withoutError.SetCompletedCallback(43);
        withoutError.SetUri("/bad.mp4");
        // With no error callback, the same failure is reported as completion, 43.
        waitForCallback(43);
        assertEquals("[nativeDoCallback(41), nativeDoCallback(43)]", EngineLog.calls("nativeDoCallback").toString());
    }

    @Test
    public void exoPlayerEventsLetterboxReadyBufferingEndAndStops() {
        Running.start();
        ExoPlayerView view = place(ExoPlayerView.CreateVideoPlayer(0, 0, 77));
        view.SetReadyCallback(51);
        view.SetBufferStatusChangedCallback(52);
        view.SetCompletedCallback(53);

        // 1920x1080 in 1000x500: 888 wide, centred inside the view whatever the view's own place.
        deliver(view, l -> l.onVideoSizeChanged(new VideoSize(1920, 1080)));
        AbsoluteLayout.LayoutParams texture = params(view.textureView);
        assertEquals(888, texture.width);
        assertEquals(56, texture.x);
        assertEquals(0, texture.y);
        // A wider video fills the width: the height is 1000*500/3000 = 166.7, cut to 166, and y is
        // (500-166)/2 = 167.
        deliver(view, l -> l.onVideoSizeChanged(new VideoSize(3000, 500)));
        texture = params(view.textureView);
        assertEquals(166, texture.height);
        assertEquals(0, texture.x);
        assertEquals(167, texture.y);

        deliver(view, Player.Listener::onRenderedFirstFrame);
        deliver(view, l -> l.onPlaybackStateChanged(Player.STATE_BUFFERING));
        assertTrue(view.IsBuffering());
        deliver(view, l -> l.onPlaybackStateChanged(Player.STATE_READY));
        deliver(view, l -> l.onPlaybackStateChanged(Player.STATE_ENDED));
        deliver(view, l -> l.onPlaybackStateChanged(Player.STATE_ENDED));
        Running.idle();
        // The log holds one ready callback, one buffer-status callback for each of the BUFFERING
        // and READY changes, and only one completion although ENDED arrives twice.
        assertEquals("[nativeDoCallback(51), nativeDoCallback(52), nativeDoCallback(52), nativeDoCallback(53)]", EngineLog.calls("nativeDoCallback").toString());
        assertTrue(view.IsFinished());

        // At position 0 a stop at 0 s is due at once: playback pauses and the engine hears of it.
        view.Play();
        // Stops are given in seconds, while the engine receives the view id and the position in
        // milliseconds.
        view.SetVideoStops(new float[]{0f, 2f});
        assertFalse(view.IsPlaying());
        assertEquals("[nativeOnVideoStop(77, 0)]", EngineLog.calls("nativeOnVideoStop").toString());

        // A shorter list starts from its own first stop; the old list's pending check is dropped.
        view.SetVideoStops(new float[]{1f});
        // 990 ms is short of the 1 s stop, yet after 2.1 s of looper time the engine hears of a
        // stop at 990, and never of the old list's 2 s stop.
        view.SeekTo(990);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals("[nativeOnVideoStop(77, 0), nativeOnVideoStop(77, 990)]", EngineLog.calls("nativeOnVideoStop").toString());
    }

    static List<ShadowMediaPlayer> recordPlayers(int width, int height) {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Each shadow MediaPlayer reports 4000 ms of media and prepares with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(4000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            // The video's size is a fact of the media: the host's player leaves it 0.
            ReflectionHelpers.setField(shadow, "videoWidth", width);
            ReflectionHelpers.setField(shadow, "videoHeight", height);
            // Players are recorded in creation order, so index 0 is the first player a view
            // creates.
            players.add(shadow);
        });
        return players;
    }

    @Test
    public void textureViewPlayerPreparesPlaysStopsAndCloses() {
        MainActivity activity = Running.start();
        List<ShadowMediaPlayer> players = recordPlayers(640, 480);
        // The view creates its MediaPlayer when it is built, since players.get(0) is read before
        // any SetUri.
        VideoPlayerTextureView view = place(VideoPlayerTextureView.CreateVideoPlayer(0, 0, 88));
        ShadowMediaPlayer player = players.get(0);
        view.SetReadyCallback(61);
        view.SetCompletedCallback(62);

        view.SetUri("https://localhost/v.mp4");
        assertEquals(DataSource.toDataSource("https://localhost/v.mp4"), player.getDataSource());
        view.SetUri("/p.mp4");
        // This view adds the name after a slash of its own and keeps the name's leading slash, so
        // the expected path holds two slashes.
        assertEquals(DataSource.toDataSource(activity.getFilesDir() + "//p.mp4"), player.getDataSource());
        view.SetUri("clip.mp4");
        view.SetVolume(0.5f);
        view.Play();
        Running.idle();
        assertTrue(view.IsPlaying());
        assertEquals(0.5f, player.getLeftVolume(), 0f);
        // 4000 ms of media reads back as 4 seconds.
        assertEquals(4f, view.getDuration(), 0f);
        // Ready callback 61 arrives once the player has prepared.
        assertEquals("[nativeDoCallback(61)]", EngineLog.calls("nativeDoCallback").toString());
        // 640x480 in 1000x500: 666 wide, centred inside the view.
        AbsoluteLayout.LayoutParams texture = params(view.getChildAt(0));
        // 640x480 in 1000x500: the width is 500*640/480 = 666.7, cut to 666, and x is (1000-666)/2
        // = 167.
        assertEquals(666, texture.width);
        assertEquals(167, texture.x);
        assertEquals(0, texture.y);

        Running.controller.pause();
        assertFalse(view.IsPlaying());
        Running.controller.resume();
        assertTrue(view.IsPlaying());

        // 4100 ms of looper time runs past the 4000 ms end, so completion 62 follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4100));
        assertTrue(view.IsFinished());
        assertEquals("[nativeDoCallback(61), nativeDoCallback(62)]", EngineLog.calls("nativeDoCallback").toString());

        view.Close();
        assertTrue(view.IsFinished());
        // Close also clears the static current player.
        assertNull(VideoPlayerTextureView.sCurMediaPlayer);
    }

    @Test
    public void textureViewPlayerOfAZeroSizedVideoCompletesAtOnce() {
        Running.start();
        // A video that reports 0x0 counts as finished: completion 62 arrives instead of ready 61.
        recordPlayers(0, 0);
        VideoPlayerTextureView view = place(VideoPlayerTextureView.CreateVideoPlayer(0, 0, 88));
        view.SetReadyCallback(61);
        view.SetCompletedCallback(62);
        view.SetUri("clip.mp4");
        Running.idle();
        assertEquals("[nativeDoCallback(62)]", EngineLog.calls("nativeDoCallback").toString());
    }

    @Test
    public void textureViewPlayerStopsAtEachVideoStop() throws Exception {
        Running.start();
        List<ShadowMediaPlayer> players = recordPlayers(640, 480);
        VideoPlayerTextureView view = place(VideoPlayerTextureView.CreateVideoPlayer(0, 0, 88));
        view.SetUri("clip.mp4");
        view.Play();
        Running.idle();
        // The position is set 20 ms short of the 2 s stop, and the test expects the stop reported
        // at 1980.
        players.get(0).setCurrentPosition(1980);
        view.SetVideoStops(new float[]{2f, 3f});
        // The stop monitor runs off the main thread, so each of up to 100 rounds sleeps for real
        // and then idles the looper.
        for (int i = 0; i < 100 && EngineLog.calls("nativeOnVideoStop").isEmpty(); i++) {
            Thread.sleep(10);
            Running.idle();
        }
        assertEquals("[nativeOnVideoStop(88, 1980)]", EngineLog.calls("nativeOnVideoStop").toString());
        assertFalse(view.IsPlaying());

        // A new, shorter list while the monitor runs: its own first stop is the target.
        view.SetVideoStops(new float[]{2.5f});
        // Again 20 ms short, this time of the new 2.5 s stop rather than the old list's 3 s stop.
        players.get(0).setCurrentPosition(2480);
        for (int i = 0; i < 300 && EngineLog.calls("nativeOnVideoStop").size() < 2; i++) {
            Thread.sleep(10);
            Running.idle();
        }
        assertEquals("[nativeOnVideoStop(88, 1980), nativeOnVideoStop(88, 2480)]", EngineLog.calls("nativeOnVideoStop").toString());

        // Stop releases the player, and a later Play asks for nothing.
        view.Stop();
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        view.Play();
        // Once the player is released, Play leaves the view not playing.
        assertFalse(view.IsPlaying());
    }

    @Test
    public void surfaceViewPlayer() throws Exception {
        MainActivity activity = Running.start();
        List<ShadowMediaPlayer> players = recordPlayers(640, 480);
        VideoPlayer view = VideoPlayer.CreateVideoPlayer(0, 0);
        View container = view.GetContainerView();
        // 480x270 centred at (400, 300) gives left 400-240 = 160 and top 300-135 = 165, which the
        // next assertion reads after layout.
        ViewHelper.SetFrame(container, 480, 270, 400, 300);
        ViewGroupHelper.AddView(DDMActivity.sRootView, container);
        Running.idle();
        assertEquals("480x270@160,165", container.getWidth() + "x" + container.getHeight() + "@" + container.getLeft() + "," + container.getTop());
        ShadowMediaPlayer player = players.get(0);
        view.SetCompletedCallback(71);

        view.SetUri("/v.mp4");
        assertEquals(DataSource.toDataSource(activity.getFilesDir() + "//v.mp4"), player.getDataSource());
        view.SetUri("https://localhost/v.mp4");
        assertEquals(DataSource.toDataSource("https://localhost/v.mp4"), player.getDataSource());
        // A bare name is the asset raw/<name>, read from its place inside the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        view.SetUri("Intro-1.mp4");
        Running.idle();
        assertTrue(player.isPrepared());
        // Here "Intro-1.mp4" maps to raw/intro__1: lower case, no extension, and the hyphen
        // replaced by two underscores.
        long offset = activity.getAssets().openFd("raw/intro__1").getStartOffset();
        assertTrue(offset > 0);
        assertEquals(DataSource.toDataSource("asset@" + offset), player.getDataSource());
        view.SeekTo(1000);
        view.SetVolume(0.3f);
        view.Play();
        Running.idle();
        assertTrue(view.IsPlaying());
        // SeekTo is in milliseconds, so the raw position reads 1000.
        assertEquals(1000, player.getCurrentPositionRaw());
        assertEquals(0.3f, player.getRightVolume(), 0f);
        view.Pause();
        assertFalse(view.IsPlaying());
        view.Play();
        // Starting from 1000 ms, 3100 ms of looper time reaches the 4000 ms end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertTrue(view.IsFinished());
        assertEquals("[nativeDoCallback(71)]", EngineLog.calls("nativeDoCallback").toString());

        // Played after a stop, the video starts once it is prepared again.
        view.Stop();
        // Play comes before SetUri; the request is kept, and playback starts once the new source
        // has prepared.
        view.Play();
        view.SetUri("Intro-1.mp4");
        Running.idle();
        assertTrue(view.IsPlaying());
        view.Stop();
        view.Close();
        assertFalse(view.IsPlaying());
        assertTrue(view.IsFinished());
    }

    @Test
    public void youtubePlayerPageBridgeAndControls() throws Exception {
        Running.start();
        // 99 is the id the engine receives, and 5 and 0 are the start and end seconds that appear
        // in the page's URL.
        YoutubeVideoPlayer player = YoutubeVideoPlayer.Create(99, "abc123", 5, 0);
        ViewHelper.SetFrame(player, 640, 360, 400, 300);
        ViewGroupHelper.AddView(DDMActivity.sRootView, player);
        ShadowWebView web = shadowOf(player);
        // The page's script reaches the player under the name hostApp.
        assertSame(player, web.getJavascriptInterface("hostApp"));
        assertEquals("com.fennenia.frameworkV3.videoplayer.YoutubeVideoPlayer",
                Class.forName(WebVideoPlayerHelper.GetYoutubeClassName().replace('/', '.')).getName());

        // The page loads through the main looper, so 100 ms of idle comes before it can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        String page = web.getLastLoadData().data;
        assertTrue(page.contains("embed/abc123?start=5.0&end=0.0&"));
        // The iframe takes the frame's 640x360 size.
        assertTrue(page.contains("width=\"640\" height=\"360\""));
        // A raw '#' would end a non-base64 data URL: the whole page, iframe and script, must get through.
        assertFalse(page.contains("#"));
        assertTrue(page.contains("<iframe id=\"player\"") && page.contains("iframe_api\"></script>"));

        // No answer from the page within 4 s: it is cleared and loaded again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("about:blank", web.getLastLoadedUrl());
        // The page is loaded again only after about:blank has finished, so the test reports that
        // finish by hand and then expects the same page data.
        web.getWebViewClient().onPageFinished(player, "about:blank");
        assertEquals(page, web.getLastLoadData().data);

        // The page's script calls the bridge as the player reports its state.
        player.onVideoReadyForPlay("12.5");
        Running.idle();
        // The bridge passes numbers as strings, and "12.5" becomes a duration of 12.5 seconds.
        assertEquals(12.5f, player.GetDuration(), 0f);
        assertEquals("[nativeOnReady(99)]", EngineLog.calls("nativeOnReady").toString());
        // Once it is ready, the page's player is told to start playing.
        assertEquals("javascript:player.playVideo()", web.getLastLoadedUrl());
        player.onVideoStatusChanged("1");
        // Of the two status strings, only "0" is reported as an end, and only once.
        player.onVideoStatusChanged("0");
        Running.idle();
        assertEquals("[nativeOnEnd(99)]", EngineLog.calls("nativeOnEnd").toString());

        player.Pause();
        assertEquals("javascript:player.pauseVideo()", web.getLastLoadedUrl());
        player.Stop();
        assertEquals("javascript:player.stopVideo()", web.getLastLoadedUrl());
        player.Reset();
        assertEquals("javascript:player.stopVideo();player.clearVideo()", web.getLastLoadedUrl());
        // Reset also sets the duration back to 0.
        assertEquals(0f, player.GetDuration(), 0f);

        ViewHelper.Destroy(player);
        assertTrue(web.wasDestroyCalled());
        // After Destroy, Play loads nothing: the last URL is still the one Reset loaded.
        player.Play();
        assertEquals("javascript:player.stopVideo();player.clearVideo()", web.getLastLoadedUrl());
    }
}
