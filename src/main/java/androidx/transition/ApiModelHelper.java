/*
 * Static one-line wrappers that either build a platform object from the given arguments or set a
 * field or call a method on an object the caller passes in. No state is kept, so calls need no
 * particular order, and each result depends only on its arguments.
 */
package androidx.transition;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorSpace;
import android.net.Uri;
import android.os.LocaleList;
import android.util.AttributeSet;
import android.view.WindowManager;

import androidx.viewpager2.widget.ViewPager2;
import androidx.work.impl.foreground.SystemForegroundService;

import dalvik.system.DelegateLastClassLoader;

import java.util.Locale;

public final class ApiModelHelper {
    /**
     * Returns a new trigger built from the URI and flags exactly as given; no flag is checked
     * here.
     */
    public static JobInfo.TriggerContentUri newTriggerContentUri(Uri uri, int flags) {
        return new JobInfo.TriggerContentUri(uri, flags);
    }

    public static LocaleList newLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    /**
     * The returned loader searches its own class path before asking the parent, except for boot
     * classes.
     */
    public static DelegateLastClassLoader newDelegateLastClassLoader(String classPath, ClassLoader parent) {
        return new DelegateLastClassLoader(classPath, parent);
    }

    // Intentionally empty.
    public static void emptyStub() {
    }

    /**
     * Changes the caller's options object in place; a null options argument throws
     * NullPointerException.
     */
    public static void setOutConfig(BitmapFactory.Options options, Bitmap.Config outConfig) {
        options.outConfig = outConfig;
    }

    public static void setInPreferredColorSpace(BitmapFactory.Options options, ColorSpace inPreferredColorSpace) {
        options.inPreferredColorSpace = inPreferredColorSpace;
    }

    /**
     * Stores the mode unchecked, overwriting whatever the params already held.
     */
    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams params, int layoutInDisplayCutoutMode) {
        params.layoutInDisplayCutoutMode = layoutInDisplayCutoutMode;
    }

    /**
     * Forwards all six arguments unchanged and in the same order.
     */
    public static void saveAttributeDataForStyleable(ViewPager2 pager, Context context, int[] styleable, AttributeSet attrs, TypedArray array, int defStyleAttr, int defStyleRes) {
        pager.saveAttributeDataForStyleable(context, styleable, attrs, array, defStyleAttr, defStyleRes);
    }

    public static void startForeground(SystemForegroundService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }

    // Intentionally empty.
    public static void emptyStubSecond() {
    }

    /**
     * Like the other setters, this writes into the given options object and returns nothing.
     */
    public static void setOutColorSpace(BitmapFactory.Options options, ColorSpace outColorSpace) {
        options.outColorSpace = outColorSpace;
    }

    // Intentionally empty.
    public static void emptyStubThird() {
    }
}
