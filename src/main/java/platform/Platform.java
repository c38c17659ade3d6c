/*
 * Chooses one runtime profile at class load and exposes it through get: a Dalvik VM gets the
 * Android subclass, any other VM gets a base profile that assumes default interface methods. The
 * support flag decides which call adapter and converter factories are offered, whether methods
 * count as default, and whether a private Lookup constructor is fetched to invoke them. The
 * Android profile enables default methods only from API 24, refuses to invoke them below API 26,
 * and delivers callbacks on the main thread through a Handler.
 */
package platform;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

import javax.annotation.Nullable;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

class Platform {
  /**
   * Built once during class initialization; every get call returns this instance.
   */
  private static final Platform platform = findPlatform();

  static Platform get() {
    return platform;
  }

  // 初始化时调用Platform的constructor，传入对应参数
  private static Platform findPlatform() {
    // Only a VM name equal to Dalvik selects the Android profile; any other value, or a missing
    // property, gets the base profile with default methods enabled.
    return "Dalvik".equals(System.getProperty("java.vm.name"))
        ? new Android()
        : new Platform(true);
  }

  // 是否支持在回调中调用接口默认方法
  private final boolean defaultMethodSupported;

  @Nullable private final Constructor<MethodHandles.Lookup> lookupConstructor;

  Platform(boolean defaultMethodSupported) {
    this.defaultMethodSupported = defaultMethodSupported;
    Constructor<MethodHandles.Lookup> lookupConstructor = null;
    if (defaultMethodSupported) { // 支持默认方法时获取对应构造器
      try { // 尝试获取lookup的私有构造器
        // The (Class, int) constructor is not public. If it is missing or the class cannot load,
        // lookupConstructor stays null and invokeDefaultMethod falls back to
        // MethodHandles.lookup().
        lookupConstructor = MethodHandles.Lookup.class.getDeclaredConstructor(Class.class, int.class);
        lookupConstructor.setAccessible(true);
      } catch (NoClassDefFoundError ignored) {
      } catch (NoSuchMethodException ignored) {
      }
    }
    this.lookupConstructor = lookupConstructor;
  }

  List<? extends CallAdapter.Factory> defaultCallAdapterFactories(
      @Nullable Executor callbackExecutor) {
    ExecutorCallAdapterFactory callAdapterFactory =
        new ExecutorCallAdapterFactory(callbackExecutor);
    if (defaultMethodSupported) { // 支持默认方法时，型如{adapter,callbackExecutor}
      // The default-method factory is listed ahead of the executor-based one.
      return Arrays.asList(DefaultCallAdapterFactory.INSTANCE, callAdapterFactory);
    } else { // 不支持默认方法时，型如{callbackExecutor}
      return Collections.singletonList(callAdapterFactory);
    }
  }

  @Nullable
  Executor defaultCallbackExecutor() {
    // The base profile supplies no callback executor.
    return null;
  }

  List<? extends Converter.Factory> defaultConverterFactories() {
    if (defaultMethodSupported) { // 如果支持默认方法
      return Collections.singletonList(BuiltInConverters.INSTANCE);
    } else {
      return Collections.emptyList();
    }
  }

  int getDefaultMethodFlag() {
    // 与 defaultConverterFactories() 返回的数量一致
    return defaultMethodSupported ? 1 : 0;
  }

  @IgnoreJRERequirement
  @Nullable
  Object invokeDefaultMethod(
      Method method, Class<?> declaringClass, Object object, Object... args)
      throws Throwable {
    // 有私有构造器时创建全部访问模式（-1）的 Lookup
    MethodHandles.Lookup lookup =
        lookupConstructor != null
            ? lookupConstructor.newInstance(declaringClass, -1)
            : MethodHandles.lookup();
    // unreflectSpecial with declaringClass runs the interface's own default body instead of
    // dispatching virtually, bound to object as the receiver.
    return lookup.unreflectSpecial(method, declaringClass).bindTo(object).invokeWithArguments(args);
  }

  @IgnoreJRERequirement
  boolean isDefaultMethod(Method method) {
    // On Android below API 24 this is always false, whatever the method.
    return defaultMethodSupported && method.isDefault();
  }

  static final class Android extends Platform {
    Android() {
      super(Build.VERSION.SDK_INT >= 24);
    }

    @Override
    public Executor defaultCallbackExecutor() { // 在主线程执行回调
      return new MainThreadExecutor();
    }

    @Override
    @Nullable
    Object invokeDefaultMethod(
        Method method, Class<?> declaringClass, Object object, Object... args) throws Throwable {
      // On API 24 and 25, default methods are detected by isDefaultMethod, but invoking one throws
      // here.
      if (Build.VERSION.SDK_INT < 26) {
        // API 26 以下不支持调用默认方法
        throw new UnsupportedOperationException(
            "Calling default methods on API 24 and 25 is not supported");
      }
      return super.invokeDefaultMethod(method, declaringClass, object, args);
    }

    static final class MainThreadExecutor implements Executor {
      private final Handler handler =
          new Handler(Looper.getMainLooper()); // 通过主线程Looper的引用去创建Handler

      @Override
      public void execute(Runnable r) {
        // post always queues the runnable, so even a call made on the main thread runs later
        // rather than inline.
        handler.post(r); // 把任务投递到主线程消息队列
      }
    }
  }
}
