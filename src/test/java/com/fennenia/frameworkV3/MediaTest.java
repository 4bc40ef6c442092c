/*
 * Robolectric tests that drive the framework's media features through a freshly started activity:
 * sound playback and volume detection through MediaplayerManager, text-to-speech setup through
 * Text2SpeechMgr, video facts, thumbnails and trimming through DDMCommon, and printing of views.
 * Each test calls Running.start() first, so the engine log and the framework singletons hold
 * nothing from an earlier test. The shadows are primed with media info, tracks, metadata or frames
 * before the framework opens a file, because the framework reads those facts when it opens it.
 * Time passes only when the main looper is idled, and calls into the engine are checked through
 * EngineLog.
 */
package com.fennenia.frameworkV3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import android.os.CancellationSignal;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.view.View;

import com.fennenia.frameworkV3.view.ViewGroupHelper;
import com.fennenia.frameworkV3.view.ViewHelper;

import org.evlaren.android.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import engine.EngineLog;
import engine.ShadowPrintManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    /**
     * Writes the whole array over any earlier content and closes the stream even if the write
     * fails. It returns the same file, so a test can create and fill it in one expression.
     */
    static File writeBytes(File file, byte[] bytes) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    /**
     * Moves the main looper's clock forward by ms and runs every task that falls due on the way,
     * so the shadow players' positions and completion events advance with it.
     */
    static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void soundFromFilePlaysAndReportsItsEnd() throws Exception {
        MainActivity activity = Running.start();
        // The file sits in the activity's files directory, and the test later names it "/pop.mp3",
        // a path relative to that directory.
        File file = writeBytes(new File(activity.getFilesDir(), "pop.mp3"), new byte[]{1, 2, 3});
        // MediaInfo(2000, 0) gives a 2000 ms duration and no preparation delay, so the player is
        // ready as soon as it is created.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        MediaplayerManager sounds = MediaplayerManager.s_instance;

        int id = sounds.CreateSound("/pop.mp3");
        assertEquals(2000, sounds.GetSoundDuration(id));
        // 31 is the value the manager passes back to the engine through nativeDoCallback when this
        // sound finishes.
        sounds.SetCompletedCallback(id, 31);
        sounds.SetVolume(id, 0.5f);
        sounds.PlaySound(id, false);
        assertTrue(sounds.IsSoundPlaying(id));
        advance(500);
        // Playback began at 0, so after 500 ms the position reads 500.
        assertEquals(500, sounds.GetCurrentTime(id));

        sounds.PauseSound(id);
        assertFalse(sounds.IsSoundPlaying(id));
        sounds.ResumeSound(id);
        assertTrue(sounds.IsSoundPlaying(id));
        advance(1600);
        // 500 ms before the pause plus 1600 ms after the resume is 2100 ms, which passes the 2000
        // ms end, so the sound has stopped and its callback has fired exactly once.
        assertFalse(sounds.IsSoundPlaying(id));
        assertEquals("[nativeDoCallback(31)]", EngineLog.calls("nativeDoCallback").toString());

        // The callback went with the finished player: a second play ends unreported.
        sounds.PlaySound(id, false);
        // 2100 ms again runs past the end, yet the callback count stays at 1.
        advance(2100);
        assertEquals(1, EngineLog.calls("nativeDoCallback").size());
    }

    @Test
    public void soundsFromAssetsAndUrlsStopAndRelease() {
        Running.start();
        // A provider answers for every data source, so the asset and the URL both get 800 ms
        // without being registered one by one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        MediaplayerManager sounds = MediaplayerManager.s_instance;

        int asset = sounds.CreateSound("audio/chime.wav");
        int remote = sounds.CreateSound("http://localhost/song.mp3");
        assertTrue(asset != remote);
        sounds.PlaySound(asset, true);
        sounds.PlaySound(remote, false);
        assertTrue(sounds.IsSoundPlaying(asset) && sounds.IsSoundPlaying(remote));
        advance(1000);
        // 1000 ms passes the 800 ms end, but the asset was started with looping on and is still
        // playing, while the non-looping remote sound has ended.
        assertTrue(sounds.IsSoundPlaying(asset));
        assertFalse(sounds.IsSoundPlaying(remote));

        sounds.StopSound(asset);
        assertFalse(sounds.IsSoundPlaying(asset));
        sounds.ReleaseSound(asset);
        sounds.PlaySound(asset, false);
        // After release the id is unknown, and PlaySound logs "PlaySound not exist:" followed by
        // the id under the MediaplayerManager tag instead of throwing.
        assertTrue(ShadowLog.getLogsForTag("MediaplayerManager").stream().anyMatch(l -> l.msg.equals("PlaySound not exist:" + asset)));

        // The name has no file or asset behind it, yet it still yields an id. Playing that id does
        // nothing, and its duration reads 0.
        int missing = sounds.CreateSound("nothing.mp3");
        sounds.PlaySound(missing, false);
        assertFalse(sounds.IsSoundPlaying(missing));
        assertEquals(0, sounds.GetSoundDuration(missing));
    }

    @Test
    public void volumeLevelComesFromTheDecodedSamples() throws Exception {
        MainActivity activity = Running.start();
        // One second of 8 kHz 16-bit mono: loud for the first half, silent after.
        byte[] samples = new byte[16000];
        // Only the odd bytes are set, which are the high bytes of little-endian 16-bit samples, so
        // samples 0 to 3999 hold 0x6000 and samples 4000 to 7999 stay 0.
        for (int i = 1; i < 8000; i += 2)
            samples[i] = 0x60;
        // The first 44 bytes are a zeroed header-sized gap. The decoded samples come from the
        // extractor track registered below, not from this file's bytes.
        byte[] wav = new byte[44 + samples.length];
        System.arraycopy(samples, 0, wav, 44, samples.length);
        File file = writeBytes(new File(activity.getFilesDir(), "voice.wav"), wav);
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", 8000, 1);
        // The duration is in microseconds: 1,000,000 µs is the one second of samples.
        format.setLong(MediaFormat.KEY_DURATION, 1000000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, samples);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaplayerManager sounds = MediaplayerManager.s_instance;

        int id = sounds.CreateSound("/voice.wav");
        // Detection is started before playback so levels are measured from the first sample.
        sounds.StartVolumeDetect(id);
        sounds.PlaySound(id, false);
        // No time has passed, so the level is read within the loud half: 0x60 / 12 = 96 / 12 = 8.
        assertEquals(0x60 / 12, sounds.GetCurrentVolumeLevel(id));
    }

    @Test
    public void textToSpeechWithVoices() {
        MainActivity activity = Running.start();
        Text2SpeechMgr.Init();
        // Init starts the TTS data check for a result, and the test takes that intent so it can
        // answer it.
        Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
        Intent voices = new Intent().putStringArrayListExtra(TextToSpeech.Engine.EXTRA_AVAILABLE_VOICES, new ArrayList<>(Arrays.asList("eng-USA", "fra-FRA")));
        // A passing check with two voices makes the manager report speech support (true) to the
        // engine once.
        shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, voices);
        assertEquals("[nativeSpeechSupported(true)]", EngineLog.calls("nativeSpeechSupported").toString());

        Text2SpeechMgr tts = Text2SpeechMgr.GetInstance();
        tts.SetSpeed(150);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The test delivers init success itself, before any language is set.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // French is marked as available, so "fr" is accepted. "xx" has no availability entry,
        // which produces the toast checked next.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        tts.SetLanguage("fr");
        assertEquals("fr", engine.getCurrentLanguage().getLanguage());
        tts.SetLanguage("xx");
        assertEquals("Sorry! Language you selected is not supported now", ShadowToast.getTextOfLatestToast());
        // The language list is the voice list returned with the check result, in the same order.
        assertArrayEquals(new String[]{"eng-USA", "fra-FRA"}, tts.GetAllLanguages());

        tts.PlaySpeach("Hello there");
        assertEquals("Hello there", engine.getLastSpokenText());
        // Flush mode means the new text replaces anything already queued.
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());
        // Running the looper completes the utterance, which the manager reports to the engine as
        // nativeOnTTSDone exactly once.
        Running.idle();
        assertEquals(1, EngineLog.calls("nativeOnTTSDone").size());
        tts.StopSpeech();
        assertTrue(engine.isStopped());

        tts.ShutDown();
        assertTrue(engine.isShutdown());
    }

    @Test
    public void textToSpeechWithoutVoicesPromptsAtMostThreeTimes() {
        MainActivity activity = Running.start();
        Intent install = new Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
        android.content.pm.ResolveInfo installer = new android.content.pm.ResolveInfo();
        installer.activityInfo = new android.content.pm.ActivityInfo();
        installer.activityInfo.packageName = "com.example.tts";
        installer.activityInfo.name = "Install";
        // Registering an activity for the install action gives the manager somewhere to send the
        // install prompt.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(install, installer);

        // Each of four rounds fails the data check. The install prompt is expected on rounds 0 to
        // 2 only, not on the fourth.
        for (int i = 0; i < 4; i++) {
            Text2SpeechMgr.Init();
            Intent check = shadowOf(activity).getNextStartedActivityForResult().intent;
            shadowOf(activity).receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, new Intent());
            // Peeking first turns "no prompt started" into null instead of failing on an empty
            // queue.
            Intent prompt = shadowOf(activity).peekNextStartedActivityForResult() == null ? null : shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(i < 3, prompt != null && TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA.equals(prompt.getAction()));
        }
        assertEquals(4, EngineLog.calls("nativeSpeechSupported").size());
        // Every round reported support, and the fourth report is false.
        assertEquals("[false]", EngineLog.calls("nativeSpeechSupported").get(3).args.toString());
        assertEquals(0, Text2SpeechMgr.GetInstance().GetAllLanguages().length);
    }

    @Test
    public void videoFileFacts() throws Exception {
        MainActivity activity = Running.start();
        String path = activity.getFilesDir() + "/clips/v.mp4";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "2500");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        // 2500 ms of metadata comes back as 2.5 seconds.
        assertEquals(2.5f, DDMCommon.GetVideoDuration("/clips/v.mp4"), 0f);
        assertEquals(2.5f, DDMCommon.GetVideoDuration(path), 0f);
        assertEquals(90, DDMCommon.GetVideoDegree("/clips/v.mp4"));
        String plain = activity.getFilesDir() + "/plain.mp4";
        // A file with no registered rotation yields degree 0.
        assertEquals(0, DDMCommon.GetVideoDegree(plain));

        // The thumbnail is the frame in the middle of the video.
        ShadowMediaMetadataRetriever.addFrame(path, 1250000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));
        String thumb = activity.getFilesDir() + "/thumb.jpg";
        // The frame was registered at 1,250,000 µs, half of the 2500 ms duration, and the
        // thumbnail file is written with some content.
        assertTrue(DDMCommon.CreateThumbnailForVideo(path, thumb));
        assertTrue(new File(thumb).length() > 0);
        // No frame exists for the plain file, so thumbnail creation reports false.
        assertFalse(DDMCommon.CreateThumbnailForVideo(plain, activity.getFilesDir() + "/none.jpg"));
    }

    @Test
    public void trimKeepsOnlyTheKeptFrames() throws Exception {
        MainActivity activity = Running.start();
        // Four video frames; the host hands them out a buffer (1 MiB) at a time.
        int frame = 1024 * 1024;
        byte[] video = new byte[4 * frame];
        // Each byte holds the index (0 to 3) of the frame it belongs to, so the bytes left after
        // trimming show which frames survived.
        for (int i = 0; i < video.length; i++)
            video[i] = (byte) (i / frame);
        File file = writeBytes(new File(activity.getFilesDir(), "rec.mp4"), video);
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", 320, 240);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), format, video);

        // The trim finishes asynchronously and rewrites the file in place. The loop waits up to
        // 200 × 20 ms = 4 s while the length is unchanged, idling the looper so posted work can
        // run.
        DDMCommon.TrimVideo("/rec.mp4", 0, 1, 1);
        for (int i = 0; i < 200 && file.length() == video.length; i++) {
            Thread.sleep(20);
            Running.idle();
        }
        byte[] kept = Files.readAllBytes(file.toPath());
        // 2 MiB remain, starting with a byte of frame 1 and ending with a byte of frame 2, so
        // frames 1 and 2 are kept and frames 0 and 3 are dropped.
        assertEquals(2 * frame, kept.length);
        assertEquals(1, kept[0]);
        assertEquals(2, kept[kept.length - 1]);
    }

    static int pagesLaidOut(ShadowPrintManager.Job job) {
        // The spooler lays the document out with the printer's full attributes.
        PrintAttributes printer = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("r", "300 dpi", 300, 300))
                .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        // A one-element array lets the anonymous callback hand its result out. The count is read
        // right after onLayout, so the adapter must call back before returning, or info[0] is
        // still null.
        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // Null old attributes make this the first layout of the document.
        job.adapter.onLayout(null, printer, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo laidOut, boolean changed) {
                info[0] = laidOut;
            }
        }, null);
        return info[0].getPageCount();
    }

    @Test
    public void printingHandsOnePagePerViewToThePrintService() {
        Running.start();
        View one = ViewHelper.Create();
        View two = ViewHelper.Create();
        for (View v : new View[]{one, two}) {
            // Both views get a 100 × 100 frame at (40, 30) and are attached to the root view, so
            // there is something to lay out for printing.
            ViewHelper.SetFrame(v, 40, 30, 100, 100);
            ViewGroupHelper.AddView(DDMActivity.sRootView, v);
        }
        // A single-view print becomes the first job, with one page.
        ViewHelper.Print(one);
        // The batch declares 2 views, adds both, and is submitted by EndPrintMultipleViews as the
        // second job, with two pages.
        ViewHelper.BeginPrintMultipleViews(2);
        ViewHelper.AddViewToPrint(one);
        ViewHelper.AddViewToPrint(two);
        ViewHelper.EndPrintMultipleViews();

        List<ShadowPrintManager.Job> jobs = ShadowPrintManager.jobs();
        // Exactly two jobs reach the print service: one from the single print and one from the
        // batch.
        assertEquals(2, jobs.size());
        assertEquals("EvlaRen", jobs.get(0).name);
        assertEquals(PrintAttributes.COLOR_MODE_COLOR, jobs.get(0).attributes.getColorMode());
        assertEquals(1, pagesLaidOut(jobs.get(0)));
        assertEquals(2, pagesLaidOut(jobs.get(1)));
    }
}
