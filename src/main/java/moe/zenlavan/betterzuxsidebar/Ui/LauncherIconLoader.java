/*
 * Renders activity and app icons as bitmaps by loading another installed launcher package's icon
 * provider and icon factory through reflection, and falls back to the package icon drawn on a
 * canvas. init resolves the reflective handles and must succeed before render uses any launcher
 * class; get caches results in an LRU keyed by package, activity class and a theme signature. Each
 * thread keeps its own provider/factory holder tagged with a factory generation, so bumping that
 * counter forces lazy rebuilds, while a separate cache generation keeps renders started before a
 * clear out of the cache. When following is on and the system themed-icon setting is 1, render
 * tries the launcher's theme controller and then a forced monochrome icon tinted with the
 * launcher's colors.
 */
package moe.zenlavan.betterzuxsidebar.Ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.LruCache;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import moe.zenlavan.betterzuxsidebar.Utils.LogHelper;

/**
 * Render Launcher-style icons through the ZUI launcher's icon classes, loaded reflectively.
 *
 * <p>
 * When following the system theme, the launcher's own themed icon controller is used first and a
 * forced monochrome themed icon is built as a fallback.
 */
public final class LauncherIconLoader {
    /**
     * Package whose code and class loader come from createPackageContext, and whose color
     * resources themeColors looks up by name.
     */
    private static final String LAUNCHER_PKG = "com.zui.launcher";
    /**
     * Provider and factory classes are required: if either fails to load through the launcher
     * class loader, init returns false.
     */
    private static final String PROVIDER_CLS = "com.android.launcher3.icons.IconProvider";
    private static final String FACTORY_CLS = "com.android.launcher3.icons.BaseIconFactory";
    /**
     * BitmapInfo and the mono controller belong to the optional groups in init; failure there only
     * nulls their handles.
     */
    private static final String BITMAP_INFO_CLS = "com.android.launcher3.icons.BitmapInfo";
    private static final String MONO_CTRL_CLS =
            "com.android.launcher3.icons.mono.MonoIconThemeController";
    /**
     * Settings.System key read by computeSupportChangeShape and isThemedIconEnabled; only the
     * value 1 counts as enabled, and a missing key reads as 0.
     */
    private static final String SYSTEM_THEMED_KEY = "icon_themed_enable";
    /**
     * Fallback visible scale for the three-argument createIconBitmap when normalization leaves the
     * scale at zero or below.
     */
    private static final float ICON_VISIBLE_AREA_FACTOR = 0.7894737F;

    /**
     * Written by init under the class lock; while false, render skips the launcher path and draws
     * the plain package icon.
     */
    private static boolean sReady;
    private static int sIconSizePx;
    private static int sDpi;
    private static boolean sSupportChangeShape;
    private static Context sLauncherCtx;
    private static Context sHostContext;

    /**
     * The first two handles are required; the rest stay null when their optional group failed, and
     * each use null-checks them first.
     */
    private static Method sGetZuiIcon;
    private static Method sCreateIconBitmap;
    private static Method sCreateZuiBitmap;
    private static Field sBitmapInfoIcon;
    private static Method sBitmapInfoThemedBitmap;
    private static Method sBitmapInfoNewIcon;
    private static Method sNormalize;
    private static Method sCreateIconBitmap3;

    /**
     * Theme-controller handles are set or nulled together, so a single missing member disables the
     * whole themed path.
     */
    private static Class<?> sMonoCls;
    private static Method sCreateThemedIcon;
    private static Class<?> sMonoFactoryCls;
    private static Constructor<?> sMonoFactoryConstructor;
    private static Method sMonoFactoryWrap;
    private static Field sThemeControllerField;

    /**
     * Volatile because setFollowSystemTheme may flip it from any thread while renders read it.
     */
    private static volatile boolean sFollowSystemTheme = true;
    /**
     * Cached setting result; sThemedCheckedAt is reset to 0 to force a fresh read on the next
     * isThemedIconEnabled call.
     */
    private static boolean sThemedEnabled;
    private static long sThemedCheckedAt;
    /**
     * Stamped into each thread's holder; a holder whose stamp differs is discarded and rebuilt by
     * acquire.
     */
    private static volatile int sFactoryGeneration;
    /**
     * Snapshotted by get before rendering; a bump in between stops the finished bitmap from being
     * cached.
     */
    private static volatile int sCacheGeneration;
    /**
     * Signature taken at init and at each clear, compared by clear to decide whether the factory
     * must be rebuilt.
     */
    private static String sLastThemeSignature;

    /** Each thread owns its own provider/factory holder. */
    private static final ThreadLocal<Object[]> TL_FACTORY = new ThreadLocal<>();

    /**
     * LruCache counts entries here because sizeOf is not overridden, so at most 256 bitmaps are
     * kept regardless of their pixel size.
     */
    private static final LruCache<String, Bitmap> CACHE = new LruCache<>(256);

    private LauncherIconLoader() {}

    /** Idempotent (skips while ready and size unchanged). */
    public static synchronized boolean init(Context ctx, int iconSizePx) {
        // A different size skips this fast path and rebuilds everything; rebuildFactory clears
        // sReady to get past it at the same size.
        if (sReady && sIconSizePx == iconSizePx) return true;
        try {
            // Stored so clear() and rebuildFactory can rebuild later without a caller-supplied
            // context.
            Context host = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
            sHostContext = host;
            // Throws if the launcher package is absent; the outer catch then leaves sReady false
            // and returns false.
            Context launcherCtx = createLauncherContext(ctx);
            ClassLoader cl = launcherCtx.getClassLoader();
            Class<?> pCls = Class.forName(PROVIDER_CLS, true, cl);
            Class<?> fCls = Class.forName(FACTORY_CLS, true, cl);
            sLauncherCtx = launcherCtx;
            sDpi = ctx.getResources().getConfiguration().densityDpi;
            sIconSizePx = iconSizePx;
            // Computed once per init and passed to the four-argument factory constructor in
            // acquire.
            sSupportChangeShape = computeSupportChangeShape(ctx);
            sGetZuiIcon = pCls.getMethod("getZuiIcon", ActivityInfo.class, int.class);
            sCreateIconBitmap = fCls.getMethod("createIconBitmap", Drawable.class, float.class);
            // All six enhancer handles are all-or-nothing: if any lookup fails, every one is
            // nulled and render uses only createIconBitmap.
            try {
                Class<?> iconOpts = Class.forName(FACTORY_CLS + "$IconOptions", false, cl);
                sCreateZuiBitmap = fCls.getMethod("createBadgedIconBitmapZui", Drawable.class, iconOpts);
                sBitmapInfoIcon = Class.forName(BITMAP_INFO_CLS, false, cl).getField("icon");
                Class<?> infoCls = Class.forName(BITMAP_INFO_CLS, false, cl);
                sBitmapInfoThemedBitmap = infoCls.getMethod("getThemedBitmap");
                sBitmapInfoNewIcon = infoCls.getMethod("newIcon", Context.class, int.class);
                sNormalize = fCls.getMethod("normalizeAndWrapToAdaptiveIcon", Drawable.class, float[].class);
                sCreateIconBitmap3 = fCls.getMethod("createIconBitmap", Drawable.class, float.class, int.class);
            } catch (Throwable optional) {
                sCreateZuiBitmap = null;
                sBitmapInfoIcon = null;
                sBitmapInfoThemedBitmap = null;
                sBitmapInfoNewIcon = null;
                sNormalize = null;
                sCreateIconBitmap3 = null;
                LogHelper.log(LogHelper.VerboseLevel.WARNING, "launcher icon enhancers unavailable: ", String.valueOf(optional));
            }
            // Second optional group; its failure only disables themed rendering, not plain
            // launcher icons.
            try {
                Class<?> infoCls = Class.forName(BITMAP_INFO_CLS, true, cl);
                // The field may be private, hence setAccessible before acquire writes a controller
                // into it.
                sThemeControllerField = findThemeControllerField(fCls, cl);
                sThemeControllerField.setAccessible(true);
                sMonoCls = Class.forName(MONO_CTRL_CLS, true, cl);
                // Resolved on the controller base type so it can be invoked on the mono controller
                // instance kept in the holder.
                sCreateThemedIcon = Class.forName(
                        "com.android.launcher3.icons.IconThemeController", false, cl)
                        .getMethod("createThemedAdaptiveIcon", Context.class, AdaptiveIconDrawable.class, infoCls);
                sMonoFactoryCls = Class.forName("com.android.launcher3.icons.MonochromeIconFactory", false, cl);
                // The int argument receives the factory's icon bitmap size in
                // createForcedThemedAdaptiveIcon.
                sMonoFactoryConstructor = sMonoFactoryCls.getConstructor(int.class);
                sMonoFactoryWrap = sMonoFactoryCls.getMethod(
                        "wrap", AdaptiveIconDrawable.class, Path.class, Float.class);
                LogHelper.log(LogHelper.VerboseLevel.INFO, "themed icon controller available");
            } catch (Throwable optional) {
                sThemeControllerField = null;
                sMonoCls = null;
                sCreateThemedIcon = null;
                sMonoFactoryCls = null;
                sMonoFactoryConstructor = null;
                sMonoFactoryWrap = null;
                LogHelper.log(LogHelper.VerboseLevel.WARNING, "themed icon controller unavailable: ", String.valueOf(optional));
            }
            // Both generations are bumped so every thread's holder goes stale and renders in flight
            // are not cached; acquire() builds one with the new dpi and size, and a null result
            // fails init.
            sFactoryGeneration++;
            sCacheGeneration++;
            TL_FACTORY.remove();
            if (acquire() == null) {
                sReady = false;
                return false;
            }
            // Evicted only after a holder was built, since cached bitmaps were drawn at the old
            // dpi and size.
            CACHE.evictAll();
            // Baseline for clear(), which rebuilds the factory only when a later signature differs
            // from this one.
            sLastThemeSignature = themeCacheSignature(ctx);
            sReady = true;
            LogHelper.log(LogHelper.VerboseLevel.INFO, "LauncherIconLoader ready dpi=", String.valueOf(sDpi), " size=", String.valueOf(iconSizePx));
            return true;
        } catch (Throwable t) {
            sReady = false;
            LogHelper.log(LogHelper.VerboseLevel.ERROR, "LauncherIconLoader init failed: ", String.valueOf(t));
            return false;
        }
    }

    public static Bitmap get(Context ctx, String pkgName, String cls) {
        // Reading the signature on each call means a setting change alters the key within the 5000
        // ms check window, e.g. "pkg/cls/plain" becomes "pkg/cls/<bg>:<fg>".
        String key = pkgName + "/" + cls + "/" + themeCacheSignature(ctx);
        Bitmap cached = CACHE.get(key);
        if (cached != null) return cached;
        // Example: generation 3 is captured, a clear bumps it to 4 while rendering, so the put is
        // skipped and the stale bitmap is only returned.
        int generation = sCacheGeneration;
        Bitmap bitmap = render(ctx, pkgName, cls);
        if (bitmap != null && generation == sCacheGeneration) CACHE.put(key, bitmap);
        return bitmap;
    }

    /** Renders only while following an enabled system theme; returns null otherwise. */
    public static Bitmap getIfSystemThemed(Context ctx, String pkgName, String cls) {
        // The first check saves the settings read; isThemedIconEnabled would return false anyway
        // when not following.
        if (!sFollowSystemTheme || !isThemedIconEnabled(ctx)) return null;
        return get(ctx, pkgName, cls);
    }

    /** Toggle following the system themed icon (controlled by the icon_themed_enable setting). */
    public static void setFollowSystemTheme(boolean follow) {
        // The cache is always evicted, but the factory is rebuilt only when the value actually
        // changed.
        boolean changed = sFollowSystemTheme != follow;
        sFollowSystemTheme = follow;
        sThemedCheckedAt = 0;
        CACHE.evictAll();
        // rebuildFactory re-runs init, which again bumps both generations and records a new theme
        // signature.
        if (changed) rebuildFactory();
        LogHelper.log(LogHelper.VerboseLevel.INFO, "theme follow system=", String.valueOf(follow));
    }

    /** Drop the icon cache and rebuild the launcher context. */
    public static void clear() {
        // Before any successful init sHostContext is null, so this only evicts and bumps the cache
        // generation.
        clear(sHostContext);
    }

    /** Drop the icon cache and rebuild package-dependent icon and theme state. */
    public static void clear(Context ctx) {
        // Bumped before evicting so renders already in flight cannot put their results back
        // afterwards.
        sCacheGeneration++;
        sThemedCheckedAt = 0;
        CACHE.evictAll();
        Context host = ctx != null ? ctx : sHostContext;
        if (host != null) {
            try {
                // A fresh package context picks up the launcher's current code and resources; on
                // failure the previous context is kept.
                sLauncherCtx = createLauncherContext(host);
            } catch (Throwable t) {
                LogHelper.log(LogHelper.VerboseLevel.WARNING, "refresh launcher context failed: ", String.valueOf(t));
            }
        }
        // With no host the signature is null, which differs from any non-null baseline and so
        // triggers a rebuild.
        String signature = host == null ? null : themeCacheSignature(host);
        boolean themeChanged = !same(sLastThemeSignature, signature);
        sLastThemeSignature = signature;
        // Example: the baseline "plain" versus a new "<bg>:<fg>" after the setting turns on causes
        // rebuildFactory to run.
        if (themeChanged) rebuildFactory();
        LogHelper.log(LogHelper.VerboseLevel.INFO,
                "icon cache cleared generation=", String.valueOf(sFactoryGeneration),
                " themeChanged=", String.valueOf(themeChanged));
    }

    private static boolean same(String left, String right) {
        // Null-safe equality: two nulls are equal, a single null never is.
        return left == null ? right == null : left.equals(right);
    }

    /**
     * Locks the class like init; with no stored host or a zero size, init is not called and the
     * loader stays not ready until an explicit init.
     */
    private static synchronized void rebuildFactory() {
        sFactoryGeneration++;
        TL_FACTORY.remove();
        sReady = false;
        if (sHostContext != null && sIconSizePx > 0) init(sHostContext, sIconSizePx);
    }

    /**
     * CONTEXT_INCLUDE_CODE exposes the launcher's class loader, and CONTEXT_IGNORE_SECURITY is
     * needed to load another package's code.
     */
    private static Context createLauncherContext(Context ctx) throws Exception {
        Context base = ctx.createPackageContext(LAUNCHER_PKG,
                Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
        // The override makes launcher code that asks this context for its application context get
        // back the same launcher-package wrapper.
        return new ContextWrapper(base) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
    }

    /**
     * Reads the fields without locking, so values may be mid-update; the controller counts as
     * present only when both field and class were resolved.
     */
    public static String diagnostics() {
        return "factory_generation=" + sFactoryGeneration
                + ", cache_generation=" + sCacheGeneration
                + ", themed_enabled=" + sThemedEnabled
                + ", follow_system=" + sFollowSystemTheme
                + ", themed_controller=" + (sThemeControllerField != null && sMonoCls != null);
    }

    /**
     * Order: activity icon from the provider, else the package icon; then the factory's badged
     * bitmap, its themed variant if any, plain createIconBitmap, and last a canvas draw.
     */
    private static Bitmap render(Context ctx, String pkgName, String cls) {
        // Holders are acquired only when ready; otherwise bound stays null and every launcher step
        // is skipped.
        Object[] bound = sReady ? acquire() : null;
        Drawable d = null;
        if (bound != null && cls != null) {
            try {
                ActivityInfo ai = ctx.getPackageManager()
                        .getActivityInfo(new ComponentName(pkgName, cls), 0);
                // Any failure here, such as an unknown activity, is swallowed so the package icon
                // is used instead.
                d = (Drawable) sGetZuiIcon.invoke(bound[0], ai, sDpi);
            } catch (Throwable ignored) {
                // Fall back to the application icon below.
            }
        }
        if (d == null) {
            try {
                d = ctx.getPackageManager().getApplicationIcon(pkgName);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package yields null, which get never caches.
                return null;
            }
        }
        try {
            if (bound != null) {
                Object factory = bound[1];
                if (sCreateZuiBitmap != null && sBitmapInfoIcon != null) {
                    // The options argument is null, so the factory's defaults apply.
                    Object info = sCreateZuiBitmap.invoke(factory, d, null);
                    if (info != null) {
                        // A non-null themed bitmap is the signal that the launcher made a themed
                        // variant; only then is renderThemed tried.
                        boolean launcherThemed = sBitmapInfoThemedBitmap != null
                                && sBitmapInfoThemedBitmap.invoke(info) != null;
                        if (launcherThemed) {
                            Bitmap themed = renderThemed(bound, info, d, ctx);
                            if (themed != null) return themed;
                        }
                        Object bitmap = sBitmapInfoIcon.get(info);
                        if (bitmap instanceof Bitmap) return (Bitmap) bitmap;
                    }
                }
                Object bitmap = sCreateIconBitmap.invoke(factory, d, 1f);
                if (bitmap instanceof Bitmap) return (Bitmap) bitmap;
            }
            // 128 px is used when init never stored a size.
            int size = sIconSizePx > 0 ? sIconSizePx : 128;
            return drawableToBitmap(d, size);
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "render icon failed ", pkgName, ": ", String.valueOf(t));
            return null;
        }
    }

    /** Render only launcher-created themed bitmaps; never generates the forced theme here. */
    private static Bitmap renderThemedOnly(Context ctx, String pkgName, String cls) {
        Object[] bound = sReady ? acquire() : null;
        Drawable d = loadSourceIcon(ctx, bound, pkgName, cls);
        if (bound == null || d == null || sCreateZuiBitmap == null || sBitmapInfoThemedBitmap == null
                || sBitmapInfoNewIcon == null) return null;
        try {
            Object info = sCreateZuiBitmap.invoke(bound[1], d, null);
            if (info == null || sBitmapInfoThemedBitmap.invoke(info) == null) return null;
            Drawable themed = (Drawable) sBitmapInfoNewIcon.invoke(info, sLauncherCtx, 1);
            return themed != null ? drawableToBitmap(themed, sIconSizePx > 0 ? sIconSizePx : 128) : null;
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "render existing themed icon failed: ", String.valueOf(t));
            return null;
        }
    }

    private static Drawable loadSourceIcon(Context ctx, Object[] bound, String pkgName, String cls) {
        Drawable d = null;
        if (bound != null && cls != null) {
            try {
                ActivityInfo ai = ctx.getPackageManager()
                        .getActivityInfo(new ComponentName(pkgName, cls), 0);
                d = (Drawable) sGetZuiIcon.invoke(bound[0], ai, sDpi);
            } catch (Throwable ignored) {
                // Fall back to the package icon below.
            }
        }
        if (d == null) {
            try {
                d = ctx.getPackageManager().getApplicationIcon(pkgName);
            } catch (PackageManager.NameNotFoundException ignored) {
                return null;
            }
        }
        return d;
    }

    /**
     * Draws into a transparent ARGB_8888 square; setBounds changes the passed drawable's bounds in
     * place.
     */
    private static Bitmap drawableToBitmap(Drawable d, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, size, size);
        d.draw(canvas);
        return bitmap;
    }

    private static boolean computeSupportChangeShape(Context ctx) {
        try {
            // A setting value of 1 returns true at once; any other value falls through to the
            // system property check.
            int v = Settings.System.getInt(ctx.getContentResolver(), SYSTEM_THEMED_KEY, 0);
            if (v == 1) return true;
        } catch (Throwable ignored) {
        }
        try {
            // android.os.SystemProperties is a hidden platform class, reached by reflection; any
            // failure yields false.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Object theme = sp.getMethod("get", String.class, String.class)
                    .invoke(null, "persist.sys.zui.theme", "");
            return "mostbeautiful".equals(theme);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Per-thread {provider, factory, monoController, factoryGeneration}; rebuilt when stale. */
    private static Object[] acquire() {
        Object[] cur = TL_FACTORY.get();
        // The length and type checks guard the cast, and the holder is reused only when its stamp
        // equals the current factory generation.
        if (cur != null && cur.length > 3
                && cur[3] instanceof Integer
                && (Integer) cur[3] == sFactoryGeneration) return cur;
        // Removed before rebuilding so a failed build leaves no holder and the next call retries.
        TL_FACTORY.remove();
        try {
            ClassLoader cl = sLauncherCtx.getClassLoader();
            Class<?> pCls = Class.forName(PROVIDER_CLS, true, cl);
            Class<?> fCls = Class.forName(FACTORY_CLS, true, cl);
            Object provider = pCls.getConstructor(Context.class).newInstance(sLauncherCtx);
            Object factory;
            // Prefers the constructor taking the shape flag and falls back to the three-argument
            // one when it is absent.
            try {
                factory = fCls.getConstructor(Context.class, int.class, int.class, boolean.class)
                        .newInstance(sLauncherCtx, sDpi, sIconSizePx, sSupportChangeShape);
            } catch (NoSuchMethodException e) {
                factory = fCls.getConstructor(Context.class, int.class, int.class)
                        .newInstance(sLauncherCtx, sDpi, sIconSizePx);
            }
            Object controller = null;
            // A new mono controller is written into the factory's controller field and also kept
            // in slot 2 for renderThemed.
            if (sThemeControllerField != null && sMonoCls != null) {
                controller = sMonoCls.getConstructor().newInstance();
                sThemeControllerField.set(factory, controller);
            }
            // The generation is read again here; if it changed during the build, the next acquire
            // rebuilds once more.
            cur = new Object[] {provider, factory, controller, sFactoryGeneration};
            TL_FACTORY.set(cur);
            LogHelper.log(LogHelper.VerboseLevel.INFO,
                    "icon factory rebuilt generation=", String.valueOf(sFactoryGeneration),
                    " themedController=", String.valueOf(controller != null));
            return cur;
        } catch (Throwable t) {
            // A null result makes init return false and render fall back to the plain icon.
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "create icon factory failed: ", String.valueOf(t));
            return null;
        }
    }

    private static Bitmap renderThemed(
            Object[] bound, Object info, Drawable icon, Context consumerContext) {
        // Needs both enhancer handles and an enabled theme; otherwise null sends render back to
        // the unthemed bitmap.
        if (sCreateIconBitmap3 == null || sNormalize == null) return null;
        if (!isThemedIconEnabled(consumerContext)) return null;
        try {
            Object factory = bound[1];
            // One-element out-array that normalizeAndWrapToAdaptiveIcon fills with the icon's
            // scale.
            float[] scale = new float[1];
            Object normalized = sNormalize.invoke(factory, icon, scale);
            // Only adaptive icons can be themed; anything else returns null.
            if (!(normalized instanceof AdaptiveIconDrawable)) return null;
            AdaptiveIconDrawable adaptive = (AdaptiveIconDrawable) normalized;
            Object themed = null;
            // The launcher's own controller is tried first, and the forced monochrome build runs
            // only if it gives nothing.
            if (bound[2] != null && sCreateThemedIcon != null) {
                themed = sCreateThemedIcon.invoke(bound[2], sLauncherCtx, adaptive, info);
            }
            if (themed == null) {
                themed = createForcedThemedAdaptiveIcon(
                        factory, adaptive, info, consumerContext, scale[0]);
            }
            if (themed == null) return null;
            // Example: a scale of 0 becomes 0.7894737, while a scale of 0.9 is used unchanged.
            float visibleScale = scale[0] > 0 ? scale[0] : ICON_VISIBLE_AREA_FACTOR;
            Object bitmap = sCreateIconBitmap3.invoke(factory, themed, visibleScale, 0);
            LogHelper.log(LogHelper.VerboseLevel.DEBUG,
                    "render themed icon result=", String.valueOf(bitmap instanceof Bitmap));
            return bitmap instanceof Bitmap ? (Bitmap) bitmap : null;
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING, "themed icon failed: ", String.valueOf(t));
            return null;
        }
    }

    /** Builds a monochrome icon tinted with the launcher's themed colors on a solid background. */
    private static Object createForcedThemedAdaptiveIcon(
            Object factory, AdaptiveIconDrawable icon, Object info,
            Context consumerContext, float shapeScale) {
        try {
            if (sMonoFactoryConstructor == null || sMonoFactoryWrap == null || sCreateIconBitmap3 == null) {
                return null;
            }
            // Size is fetched from the factory on each call so the mono factory and shape path
            // match the factory's bitmap size.
            int size = ((Integer) factory.getClass().getMethod("getIconBitmapSize").invoke(factory));
            Object monoFactory = sMonoFactoryConstructor.newInstance(size);
            // Shape path covers the full size-by-size square of the icon.
            Path shape = (Path) factory.getClass().getMethod("getShapePath", AdaptiveIconDrawable.class, Rect.class)
                    .invoke(factory, icon, new Rect(0, 0, size, size));
            Drawable monochrome = (Drawable) sMonoFactoryWrap.invoke(
                    monoFactory, icon, shape, shapeScale > 0 ? shapeScale : 1f);
            int[] colors = themeColors(consumerContext);
            // Missing colors or a failed wrap give null, so renderThemed returns null and the
            // plain bitmap is used.
            if (monochrome == null || colors == null) return null;
            monochrome.setTint(colors[1]);
            // colors[0] becomes the solid background layer and colors[1] the tint of the
            // monochrome foreground layer.
            return new AdaptiveIconDrawable(new ColorDrawable(colors[0]), monochrome);
        } catch (Throwable t) {
            LogHelper.log(LogHelper.VerboseLevel.WARNING,
                    "forced themed icon failed: ", String.valueOf(t));
            return null;
        }
    }

    private static String themeCacheSignature(Context ctx) {
        // Three forms: "plain", "theme-unknown" when colors cannot be resolved, or
        // "<background>:<foreground>" as signed ints such as "-16777216:-1".
        if (!isThemedIconEnabled(ctx)) return "plain";
        int[] colors = themeColors(ctx);
        return colors == null ? "theme-unknown" : colors[0] + ":" + colors[1];
    }

    private static int[] themeColors(Context consumerContext) {
        try {
            // Launcher resources are preferred; the consumer's are used only before any launcher
            // context exists.
            Resources resources = sLauncherCtx == null
                    ? consumerContext.getResources() : sLauncherCtx.getResources();
            int background = resources.getIdentifier(
                    "themed_icon_background_color", "color", LAUNCHER_PKG);
            int foreground = resources.getIdentifier("themed_icon_color", "color", LAUNCHER_PKG);
            // getIdentifier returns 0 when a name is not found, so both colors must resolve or the
            // result is null.
            if (background == 0 || foreground == 0) return null;
            return new int[] {resources.getColor(background), resources.getColor(foreground)};
        } catch (Throwable unavailable) {
            return null;
        }
    }

    // Recover the factory's theme controller field by name, or else by its type.
    private static Field findThemeControllerField(Class<?> factoryClass, ClassLoader loader)
            throws Exception {
        try {
            // Looks up the declared name first, which also finds private fields.
            return factoryClass.getDeclaredField("mThemeController");
        } catch (NoSuchFieldException e) {
            Class<?> controllerClass = Class.forName(
                    "com.android.launcher3.icons.IconThemeController", false, loader);
            // Falls back to the first declared field whose type is the controller type or a
            // subtype.
            for (Field field : factoryClass.getDeclaredFields()) {
                if (controllerClass.isAssignableFrom(field.getType())) return field;
            }
            // Rethrows the original lookup error, which disables the themed group in init.
            throw e;
        }
    }

    private static boolean isThemedIconEnabled(Context ctx) {
        // Not following short-circuits without reading the setting or touching the timestamp.
        if (!sFollowSystemTheme) return false;
        long now = System.currentTimeMillis();
        // Example: read at 0 ms, a call at 3000 ms reuses the result, a call at 6000 ms reads the
        // setting again.
        if (now - sThemedCheckedAt > 5000L) {
            sThemedCheckedAt = now;
            try {
                int v = Settings.System.getInt(ctx.getContentResolver(), SYSTEM_THEMED_KEY, 0);
                sThemedEnabled = v == 1;
                LogHelper.log(LogHelper.VerboseLevel.INFO,
                        "theme setting key=", SYSTEM_THEMED_KEY,
                        " enabled=", String.valueOf(sThemedEnabled),
                        " generation=", String.valueOf(sFactoryGeneration),
                        " zuiTheme=", zuiTheme());
            } catch (Throwable t) {
                // A failed read counts as disabled until the next 5000 ms window.
                sThemedEnabled = false;
            }
        }
        return sThemedEnabled;
    }

    /**
     * Used only for logging; returns "<unavailable>" when the property cannot be read.
     */
    private static String zuiTheme() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            return String.valueOf(properties.getMethod("get", String.class, String.class)
                    .invoke(null, "persist.sys.zui.theme", ""));
        } catch (Throwable unavailable) {
            return "<unavailable>";
        }
    }
}
