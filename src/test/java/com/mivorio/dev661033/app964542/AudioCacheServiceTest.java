/*
 * Runs the cache services in one Robolectric process against a local StreamHost. start turns each
 * started intent into a ServiceController kept in running, with start ids counted per class;
 * intents for other services are only recorded in otherServices. runUntil is the loop every test
 * waits in. It picks up services started in the meantime, destroys those that stopped themselves
 * on their latest start id, idles the main looper and polls a condition. Broadcasts captured by
 * recorder are what the tests observe, together with cache state and the files on disk.
 */
package com.mivorio.dev661033.app964542;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowService;

/**
 * The audio cache driven the way the app drives it: intents to AudioCacheService and the calls of
 * a bound client. The services it starts (downloader, loader, saver, updater) are started here as
 * the system would start them; a service that stops itself with nothing left to do is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * The package prefix shared by every action, extra and class name below; start strips it before
   * comparing class names with CACHE_SERVICES.
   */
  private static final String P = "com.mivorio.dev661033.app964542.";
  /**
   * Simple names of the services that start builds; any other started service goes to
   * otherServices and is never created.
   */
  private static final List<String> CACHE_SERVICES = Arrays.asList(
      "AudioCacheService", "FileDownloader", "AudioCacheLoader", "AudioCacheSaver", "AudioCacheUpdater");

  private StreamHost host;
  private Application app;
  /**
   * One controller per service class, so a second start of the same class reaches the existing
   * instance, as startService would.
   */
  private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * The last start id handed to each class, compared with the id a service passed to stopSelf.
   */
  private final Map<Class<?>, Integer> lastStartId = new HashMap<>();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final List<Intent> otherServices = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  @Before
  public void setUp() throws Exception {
    // A fresh host for each test; URLs come from host.url, so no test depends on the host's
    // address.
    host = StreamHost.start(0);
    app = RuntimeEnvironment.getApplication();
    // Reports external storage as mounted before any service runs.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    IntentFilter filter = new IntentFilter();
    for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "PROGRESS", "CANCELLED", "ERROR"}) {
      filter.addAction(P + "FileDownloader.broadcast." + a);
    }
    for (String a : new String[] {"DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED", "ALREADY_IN_CACHE"}) {
      filter.addAction(P + "AudioCache.broadcast." + a);
    }
    // A filter only matches an intent whose categories it lists itself, so broadcasts that carry
    // CATEGORY_DEFAULT need this category to reach recorder.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
  }

  @After
  public void tearDown() {
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    // Destroys whatever is still running, so no service outlives the test that started it.
    for (ServiceController<? extends Service> c : running.values()) c.destroy();
    host.stop();
  }

  private AudioCacheService startCacheService(Intent intent) throws ClassNotFoundException {
    start(intent.setClass(app, AudioCacheService.class));
    // The instance returned is the one kept in running, whether start has just created it or
    // reused it.
    return (AudioCacheService) running.get(AudioCacheService.class).get();
  }

  private static Intent cacheIntent(String action, String extra, String value) {
    return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value);
  }

  /** Creates the service when needed and hands it the intent, as startService does. */
  private void start(Intent intent) throws ClassNotFoundException {
    String name = intent.getComponent().getClassName();
    if (!CACHE_SERVICES.contains(name.substring(P.length()))) {
      otherServices.add(intent);
      return;
    }
    // Robolectric can build any class, so this check keeps a service that the manifest does not
    // declare from passing here.
    assertNotNull(name + " is not in the manifest", app.getPackageManager().resolveService(intent, 0));
    Class<?> cls = Class.forName(name);
    ServiceController<? extends Service> c = running.get(cls);
    if (c == null) {
      c = Robolectric.buildService(cls.asSubclass(Service.class), intent).create();
      running.put(cls, c);
      // A new instance counts its start ids from 1 again.
      lastStartId.put(cls, 0);
    }
    int id = lastStartId.get(cls) + 1;
    lastStartId.put(cls, id);
    // Example: the first start of a class uses id 1 and the next uses id 2; once id 2 exists,
    // runUntil keeps the service after stopSelf(1) and destroys it after stopSelf(2).
    c.withIntent(intent).startCommand(0, id);
  }

  /** Starts what was started, delivers broadcasts and ends stopped services until done holds. */
  private void runUntil(Callable<Boolean> done) throws Exception {
    // A ten-second wall-clock limit; sleeping 5 ms between passes gives work done off the main
    // looper time to progress.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) start(next);
      for (Class<?> cls : new ArrayList<>(running.keySet())) {
        ShadowService s = shadowOf(running.get(cls).get());
        // A service is destroyed only when its stopSelf id is 0 or the newest start id, so a stop
        // issued before a later start leaves it running.
        if (s.isStoppedBySelf() && (s.getStopSelfId() == 0 || s.getStopSelfId() == lastStartId.get(cls))) {
          running.remove(cls).destroy();
        }
      }
      // Idling delivers the posted local broadcasts to recorder and runs callbacks, which may
      // start more services; those are collected again before the condition is checked.
      shadowOf(Looper.getMainLooper()).idle();
      while ((next = shadowOf(app).getNextStartedService()) != null) start(next);
      if (done.call()) return;
      // The timeout is checked after the condition, so a condition met on the last pass still
      // succeeds.
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(5);
    }
  }

  private Callable<Boolean> received(final String action) {
    return () -> last(action) != null;
  }

  private int count(String action) {
    int n = 0;
    for (Intent i : broadcasts) if (i.getAction().equals(P + action)) n++;
    return n;
  }

  /**
   * Scans in order and overwrites on each match, so it returns the latest broadcast with that
   * action, or null when there is none.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent i : broadcasts) if (i.getAction().equals(P + action)) found = i;
    return found;
  }

  private AudioCacheService download(String uri) throws Exception {
    // The PendingIntent wraps a PLAY intent for AudioService; when the cache fires it after a
    // download, start records it in otherServices.
    Intent play = new Intent(P + "action.PLAY").setClassName(app, P + "AudioService");
    return startCacheService(cacheIntent("DOWNLOAD", "FROM_URI", uri)
        .putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 0, play, PendingIntent.FLAG_IMMUTABLE)));
  }

  @Test
  public void downloadEndsInDownloadedWithTheFileInTheCache() throws Exception {
    String uri = host.url(StreamHost.FILE_PATH);
    AudioCacheService service = download(uri);
    runUntil(received("AudioCache.broadcast.DOWNLOADED"));

    File file = new File(service.getCachePath(uri));
    // The cached file and the last progress report must both show the same 8044 bytes, so the
    // whole body was both written and reported.
    assertEquals(8044, file.length());
    assertEquals(file.getPath(), last("AudioCache.broadcast.DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
    assertEquals(8044, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(uri).state);
    assertTrue(service.isInCache(uri));
    assertEquals(P + "action.PLAY", otherServices.get(0).getAction());

    // asked again, the cached file is announced and the download notification goes
    service.download(uri);
    runUntil(received("AudioCache.broadcast.ALREADY_IN_CACHE"));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void anHtmlAnswerIsRefused() throws Exception {
    String uri = host.url(StreamHost.STATUS_PATH);
    AudioCacheService service = download(uri);
    // The download is rejected on its content type: nothing is written, and autoplay never fires,
    // so otherServices stays empty.
    runUntil(received("AudioCache.broadcast.ERROR"));

    assertEquals("Unacceptable content-type.", last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.FILE"));
    assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
    assertFalse(new File(service.getCachePath(uri)).exists());
    assertTrue(otherServices.isEmpty());
  }

  @Test
  public void cancelStopsTheRunningDownload() throws Exception {
    String uri = host.url(StreamHost.LONG_FILE_PATH);
    AudioCacheService service = download(uri);
    // Waiting for DOWNLOADING guarantees the cancel reaches a download that is already running,
    // not one that is still queued.
    runUntil(received("FileDownloader.broadcast.DOWNLOADING"));
    service.cancelDownload(uri);
    // CANCELLED comes when the request is taken, and again when the download has stopped
    runUntil(() -> count("FileDownloader.broadcast.CANCELLED") == 2);

    assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
    // No partial file is left after the cancel.
    assertFalse(new File(service.getCachePath(uri)).exists());
    assertNull(last("AudioCache.broadcast.DOWNLOADED"));
    assertTrue(otherServices.isEmpty());
  }

  @Test
  public void deleteRemovesTheCachedFile() throws Exception {
    String uri = host.url(StreamHost.FILE_PATH);
    AudioCacheService service = download(uri);
    runUntil(received("AudioCache.broadcast.DOWNLOADED"));
    String path = service.getCachePath(uri);

    // The delete goes through the same intent path as the download, and is sent only after
    // DOWNLOADED has arrived.
    startCacheService(cacheIntent("DELETE", "FROM_URI", uri));
    runUntil(received("AudioCache.broadcast.DELETED"));

    assertEquals(path, last("AudioCache.broadcast.DELETED").getStringExtra(P + "extra.TO_PATH"));
    assertFalse(new File(path).exists());
    assertFalse(service.isInCache(uri));
    // After deletion the item is still known to the service, with its state back at READY.
    assertEquals(CacheItem.CacheState.READY, service.getCacheItem(uri).state);
  }

  @Test
  public void theCacheMapIsSavedAndLoadedBack() throws Exception {
    String uri = host.url(StreamHost.FILE_PATH);
    AudioCacheService first = startCacheService(new Intent(P + "AudioCache.action.START"));
    first.switchCache("saved_cache.dat");
    // Waits until no AudioCacheLoader is running before the status and flag are changed.
    runUntil(() -> !running.containsKey(AudioCacheLoader.class));
    first.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
    first.setFlag(uri, true);
    // SAVE_CACHE names the file to write, and SAVED confirms that the write finished.
    startCacheService(cacheIntent("SAVE_CACHE", "FILENAME", "saved_cache.dat"));
    runUntil(received("AudioCache.broadcast.SAVED"));

    // a new process: the service and the registry of maps in memory are gone
    running.remove(AudioCacheService.class).destroy();
    // Waits for every cache service, not just AudioCacheService, to end before the registry entry
    // is reset.
    runUntil(() -> running.isEmpty());
    AudioCacheService.putCache("saved_cache.dat", null);

    AudioCacheService second = startCacheService(new Intent(P + "AudioCache.action.START"));
    second.switchCache("saved_cache.dat");
    runUntil(received("AudioCache.broadcast.LOADED"));

    // All three checks go to the second service, which learns about uri only from the file it
    // loaded through switchCache.
    assertTrue(second.isDownloaded(uri));
    assertTrue(second.isInCache(uri));
    assertEquals(CacheItem.CacheState.DOWNLOADED, second.getCacheItem(uri).state);
  }
}
