/*
 * Robolectric tests of view property bindings, the registrars, the activity dispatcher and the
 * image loaders, all run on real Android views made in the test application's context. Each
 * binding is built with PropertyBinding.create from a property type, a converter and a
 * getter/setter lookup, then written, read back and turned into JSON. The tests also check that
 * bad values, wrong view classes and nulls leave a view untouched. The dispatcher test idles the
 * main looper after each step to show when queued tasks run. The loader tests serve PNGs from a
 * temp folder through a StubServer and later read them back from the disk cache while offline.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies a simulated Android framework, so views can be built and laid out in a
 * plain JVM test.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * This application is the context for every view built in this class.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void bindingReadsWritesAndGivesJson() throws Exception {
        // The horizontal style makes the bar determinate, so setProgress takes effect. With a max
        // of 100, the value 42 stays in range and is not clamped.
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        // The lookup finds the int-typed Progress getter and setter on ProgressBar. IntegerWrapper
        // converts incoming numbers to the Integer that the setter takes.
        PropertyBinding<Number, Integer, ProgressBar> progress = PropertyBinding.create("progress",
                PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.<Integer, ProgressBar>find(ProgressBar.class, Integer.TYPE, "Progress"));
        // A Long is written on purpose: the converter has to narrow 42L to the int that
        // setProgress takes.
        progress.writeToView(bar, 42L);
        assertEquals(42, bar.getProgress());
        // toJson reads the live value from the view, so 42 here proves the write reached the bar.
        assertEquals(42, progress.toJson(bar).getInt(""));

        ScrollView scroll = new ScrollView(context);
        // The lookup uses the primitive boolean type, because that is the parameter type of
        // setFillViewport.
        PropertyBinding<Boolean, Boolean, ScrollView> fill = PropertyBinding.create("fill", PropertyType.BOOLEAN,
                ClassWrappers.forClass(Boolean.class), MethodLookup.<Boolean, ScrollView>find(ScrollView.class, Boolean.TYPE, "FillViewport"));
        fill.writeToView(scroll, true);
        assertTrue(scroll.isFillViewport());
        assertEquals(Boolean.TRUE, fill.readFromView(scroll));

        ListView list = new ListView(context);
        PropertyBinding<Boolean, Boolean, ListView> stack = PropertyBinding.create("stack", PropertyType.BOOLEAN,
                ClassWrappers.forClass(Boolean.class), MethodLookup.<Boolean, ListView>find(ListView.class, Boolean.TYPE, "StackFromBottom"));
        stack.writeToView(list, true);
        assertTrue(list.isStackFromBottom());

        // The top padding is written through setPadding, the other sides stay.
        View view = new View(context);
        view.setPadding(1, 2, 3, 4);
        // View has no setPaddingTop, so ViewPaddingTop stands in for a MethodLookup. The asserts
        // below show it changes only the top.
        PropertyBinding<Number, Number, View> top = PropertyBinding.create("top", PropertyType.INTEGER,
                ClassWrappers.forClass(Number.class), new ViewPaddingTop(View.class, Integer.TYPE, "PaddingTop"));
        top.writeToView(view, 9);
        assertEquals(9, view.getPaddingTop());
        assertEquals(1, view.getPaddingLeft());
        assertEquals(4, view.getPaddingBottom());
        assertEquals(9, top.toJson(view).getInt(""));

        // A number type scales by its unit both ways.
        PropertyBinding<Number, Integer, View> scrollX = PropertyBinding.create("ScrollX", new NumberType(2f), View.class);
        scrollX.writeToView(view, 5);
        assertEquals(10, view.getScrollX());
        assertEquals(5.0, scrollX.readFromView(view).doubleValue(), 0.001);

        // Text goes to the view as a CharSequence and comes back as a String.
        TextView text = new TextView(context);
        // The anonymous PropertyType subclass gives a String-valued type. StringConverter maps
        // between that String and the CharSequence that setText takes.
        PropertyBinding<String, CharSequence, TextView> label = PropertyBinding.create("text",
                new PropertyType<String>(String.class) {}, new StringConverter(), MethodLookup.<CharSequence, TextView>find(TextView.class, CharSequence.class, "Text"));
        label.writeToView(text, "hello");
        assertEquals("hello", text.getText().toString());
        assertEquals("hello", label.readFromView(text));
    }

    @Test
    public void bindingRejectsWrongValuesAndViews() throws Exception {
        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(3);
        PropertyBinding<Number, Integer, ProgressBar> progress = PropertyBinding.create("progress",
                PropertyType.INTEGER, new IntegerWrapper(), MethodLookup.<Integer, ProgressBar>find(ProgressBar.class, Integer.TYPE, "Progress"));
        // Three writes that must be refused: a value that is not a number, a TextView that is not
        // a ProgressBar, and a null. The progress stays at 3 after all of them.
        progress.writeToView(bar, "not a number");
        progress.writeToView(new TextView(context), 7);
        progress.writeToView(bar, null);
        assertEquals(3, bar.getProgress());
        // Reading is stricter than writing: a wrong view class throws a JSONException instead of
        // being ignored.
        try {
            progress.readFromView(new TextView(context));
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void registrarsRegisterBindingsWhoseHiddenLookupsFindNothing() throws Exception {
        // All three registrars add their bindings to this one extractor, so a single lookup can
        // match any of them.
        AttributeExtractor extractor = new AttributeExtractor();
        ProgressBarBindings.register(extractor);
        ScrollViewRegistrar.register(extractor);
        AbsListViewBindings.register(extractor);

        ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setProgress(3);
        // The lookup matches by the bar's class and the name passed. The class check below shows
        // which registrar's binding was matched.
        PropertyBinding<?, ?, ?> registered = extractor.getProperty(bar, "");
        assertNotNull(registered);
        assertSame(ProgressBar.class, registered.getViewProperty().getValueClass());
        // The names the registrars look up are blank: reading fails as a RequestException,
        // writing is logged and leaves the view alone, and extracting skips them.
        try {
            registered.readFromView(bar);
            fail();
        } catch (RequestException expected) {
        }
        registered.writeToView(bar, 50);
        assertEquals(3, bar.getProgress());
        // extract gives a JSON array of the properties it could read. A length of 0 means every
        // failing binding was left out.
        assertEquals(0, extractor.extract(bar).length());
        assertEquals(0, extractor.extract(new ScrollView(context)).length());
        assertEquals(0, extractor.extract(new ListView(context)).length());
        // No registrar covers TextView, so the lookup finds no binding.
        assertEquals(null, extractor.getProperty(new TextView(context), ""));
    }

    @Test
    public void dispatcherQueuesUntilAnActivityResumes() {
        // The dispatcher is made after the activity has already resumed. It learns about resumes
        // only through the onActivityResumed calls below.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ActivityDispatcher dispatcher = new ActivityDispatcher();
        final List<Thread> ran = new ArrayList<Thread>();
        // The task checks through assertRunning that it is being run by the dispatcher, then
        // records its thread.
        BaseTask task = new BaseTask() {
            @Override
            public void run() {
                dispatcher.assertRunning();
                ran.add(Thread.currentThread());
            }
        };

        dispatcher.post(task);
        // Idling the main looper runs everything posted to it, so an empty list proves the task is
        // still held back.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ran.isEmpty());

        dispatcher.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ran.size());
        // The queued task ran on the main looper's thread.
        assertSame(Looper.getMainLooper().getThread(), ran.get(0));

        // While it is resumed a post runs at once; once paused, posts wait again.
        dispatcher.post(task);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.size());
        dispatcher.onActivityPaused(activity);
        dispatcher.post(task);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.size());

        // Pending tasks that are cancelled never run.
        dispatcher.cancelPending();
        dispatcher.onActivityResumed(activity);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ran.size());
    }

    @Test
    public void bitmapLoaderDownloadsOnceCachesOnDiskAndReadsBackOffline() throws Exception {
        // A temp folder holding one 3×2 PNG, served by StubServer on a free port (port 0).
        File images = Files.createTempDirectory("images").toFile();
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(images, "a.png"));
        StubServer server = StubServer.start(0, null, images);
        ConfigStorage storage = new ConfigStorage();
        // The AppConfig, built over empty storage, is passed to the ConnectivityMonitor
        // constructor below.
        AppConfig config = new AppConfig(storage, new ConfigDefaults(), new ConfigStorageReader(storage));
        // The callback runs on the executor's thread while the test thread reads the list, so a
        // thread-safe list is used.
        final List<Object[]> loaded = new CopyOnWriteArrayList<Object[]>();
        LoaderCallback callback = new LoaderCallback() {
            @Override
            public void onBitmapLoaded(URI uri, Bitmap bitmap, int requestId) {
                loaded.add(new Object[] {uri, bitmap, requestId});
            }
        };
        URI uri = new URI(server.getUrl() + "images/a.png");
        URI missing = new URI(server.getUrl() + "images/none.png");
        try {
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // A single-thread executor runs both loads one after the other, so awaitTermination
            // waits for both.
            BitmapLoader loader = new BitmapLoader(callback, context, executor,
                    new ConnectivityMonitor(context, null, config), new DiskCache());
            loader.loadImage(uri, 7);
            // The server has no such file, so this load gets no callback. The size check below
            // expects one entry, for request 7 only.
            loader.loadImage(missing, 8);
            executor.shutdown();
            // shutdown lets the queued loads finish. awaitTermination then blocks for up to 20
            // seconds until they are done.
            assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
            assertEquals(1, loaded.size());
            assertEquals(uri, loaded.get(0)[0]);
            assertNotNull(loaded.get(0)[1]);
            assertEquals(7, loaded.get(0)[2]);
        } finally {
            server.stop();
        }

        // Offline, a new loader downloads nothing, but the image is read back from the disk cache.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // isNetworkOffline is forced to true, so this loader never reaches the already stopped
        // server.
        BitmapLoader offline = new BitmapLoader(callback, context, executor,
                new ConnectivityMonitor(context, null, config) {
                    @Override
                    public synchronized boolean isNetworkOffline() {
                        return true;
                    }
                }, new DiskCache());
        offline.loadImage(uri, 9);
        executor.shutdown();
        assertTrue(executor.awaitTermination(20, TimeUnit.SECONDS));
        // Still 1: the offline load added no callback.
        assertEquals(1, loaded.size());
        // The bitmap comes from the DiskCache written during the first load. Its width of 3
        // matches the PNG that was served.
        Bitmap cached = offline.readCachedBitmap(uri);
        assertNotNull(cached);
        assertEquals(3, cached.getWidth());
        // The missing image was never downloaded, so nothing was cached for it.
        assertEquals(null, offline.readCachedBitmap(missing));
    }

    // the DrawableLoader that the start creates and hands to the view tracker
    private DrawableLoader startedLoader() {
        // The static controller is cleared before setup runs. The loader is then taken from the
        // view tracker that setup leaves in Apptimize.
        Apptimize.controller = null;
        Apptimize.setup(context, "key", new ApptimizeOptions().setLogLevel(ApptimizeOptions.LogLevel.WARNING));
        return Apptimize.viewTracker.drawableLoader;
    }

    @Test
    public void imageChangeIsLoadedByTheLoaderAndItsBindingPutsTheDrawableOnTheView() throws Exception {
        File images = Files.createTempDirectory("images").toFile();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", new File(images, "a.png"));
        StubServer server = StubServer.start(0, null, images);
        DrawableLoader loader = startedLoader();
        String uri = server.getUrl() + "images/a.png";
        try {
            // fetch hands a URI to the BitmapLoader by its scheme, a hidden name: the test hands it on
            loader.loader.deliverBitmap(new URI(uri), -1);
        } finally {
            server.stop();
        }

        AttributeExtractor bindings = new AttributeExtractor();
        // The loader's bindings are registered on a new extractor, so only they can match the
        // ImageView.
        LoaderBindings.register(bindings, loader);
        ImageView view = new ImageView(context);
        // the binding's name and setter are hidden: the test names them, with the converter the binding has
        @SuppressWarnings("unchecked")
        PropertyBinding<String, Drawable, ImageView> image = PropertyBinding.create("image", PropertyType.STRING,
                (Converter<String, Drawable>) bindings.getProperty(view, "").getConverter(),
                MethodLookup.<Drawable, ImageView>find(ImageView.class, Drawable.class, "ImageDrawable"));
        image.writeToView(view, uri);
        // The view shows exactly the drawable instance the loader holds for that URI.
        assertSame(loader.drawables.get(new URI(uri)), view.getDrawable());
        assertEquals(3, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
        // convertTo maps the drawable back to the URI string it was loaded from.
        assertEquals(uri, image.getConverter().convertTo(view.getDrawable()));
    }
}
