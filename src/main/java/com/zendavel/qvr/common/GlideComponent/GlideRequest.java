/*
 * Narrows Glide's RequestBuilder so that every option and load call returns GlideRequest instead
 * of the base type, which keeps fluent chains typed. Each override calls the superclass method and
 * casts the result. The cast relies on the superclass returning this builder or a copy with the
 * same runtime class, which clone() here keeps typed. GlideRequests creates instances through its
 * as() method, and getDownloadOnlyRequest derives a File request from this one. Options accumulate
 * on the builder until a superclass method such as into starts the load.
 */
package com.zendavel.qvr.common.GlideComponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;
import java.util.List;

public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType>
    implements Cloneable {
  /**
   * Copies the model and options of another builder under a new transcode class;
   * getDownloadOnlyRequest uses this to turn this request into a File request.
   */
  @SuppressWarnings({"unchecked", "PMD.UnnecessaryConstructor"})
  GlideRequest(@NonNull Class<TranscodeType> transcodeClass,
      @NonNull RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * GlideRequests.as calls this to start a fresh request bound to that manager and its context.
   */
  GlideRequest(@NonNull Glide glide, @NonNull RequestManager requestManager,
      @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @NonNull
  @Override
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // The copy keeps this request's model, then takes the superclass's download-only options on
    // top.
    return new GlideRequest<File>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @NonNull
  @Override
  public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    // Glide scales the target size by this factor; 0.5 turns a 400x300 target into a 200x150 load.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    // With true, a load missing from the caches fails instead of fetching from the source.
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    // The strategy decides whether source data, transformed results, both or neither are written
    // to the 300 MB disk cache set up in QGlideModule.
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> priority(@NonNull Priority priority) {
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> placeholder(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> placeholder(@DrawableRes int id) {
    // The int overloads take a drawable resource id rather than a Drawable.
    return (GlideRequest<TranscodeType>) super.placeholder(id);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> fallback(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> fallback(@DrawableRes int id) {
    return (GlideRequest<TranscodeType>) super.fallback(id);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> error(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> error(@DrawableRes int id) {
    return (GlideRequest<TranscodeType>) super.error(id);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> theme(@NonNull Resources.Theme theme) {
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    // Skipping the memory cache still allows disk cache hits unless diskCacheStrategy also
    // disables them.
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Fixes the decoded size regardless of the target view; the single-int overload below uses the
    // same value for width and height.
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> override(int size) {
    return (GlideRequest<TranscodeType>) super.override(size);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> signature(@NonNull Key signature) {
    // The signature is mixed into the cache key. It can separate entries that
    // BitmapPreviewLoader's bitmap-only key would otherwise share.
    return (GlideRequest<TranscodeType>) super.signature(signature);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public <Y> GlideRequest<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> decode(@NonNull Class<?> clazz) {
    return (GlideRequest<TranscodeType>) super.decode(clazz);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> encodeFormat(@NonNull Bitmap.CompressFormat format) {
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> encodeQuality(int value) {
    return (GlideRequest<TranscodeType>) super.encodeQuality(value);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> frame(long value) {
    // The frame position is given in microseconds and applies to video decoding.
    return (GlideRequest<TranscodeType>) super.frame(value);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> format(@NonNull DecodeFormat format) {
    return (GlideRequest<TranscodeType>) super.format(format);
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> timeout(int value) {
    // The timeout is in milliseconds.
    return (GlideRequest<TranscodeType>) super.timeout(value);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    // The optional variants skip the transformation for resource types that have none registered;
    // the plain variants fail in that case.
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> centerCrop() {
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> fitCenter() {
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> centerInside() {
    return (GlideRequest<TranscodeType>) super.centerInside();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }
  @NonNull
  @Override
  @SuppressWarnings("unchecked")
  public GlideRequest<TranscodeType> transform(
      @NonNull Transformation<Bitmap>... transformations) {
    // Several transformations are applied in order as one combined transformation.
    return (GlideRequest<TranscodeType>) super.transform(transformations);
  }
  @NonNull
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  @Deprecated
  public GlideRequest<TranscodeType> transforms(
      @NonNull Transformation<Bitmap>... transformations) {
    // Deprecated alias kept for callers; it delegates like transform.
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> optionalTransform(
      @NonNull Transformation<Bitmap> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }
  @NonNull
  @Override
  public <Y> GlideRequest<TranscodeType> optionalTransform(@NonNull Class<Y> clazz,
      @NonNull Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
  }
  @NonNull
  @Override
  public <Y> GlideRequest<TranscodeType> transform(@NonNull Class<Y> clazz,
      @NonNull Transformation<Y> transformation) {
    return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> dontTransform() {
    // Removes transformations set earlier, including defaults taken from GlideOptions.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }
  @NonNull
  @Override
  public GlideRequest<TranscodeType> dontAnimate() {
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }
  @SuppressWarnings("CheckReturnValue")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> lock() {
    // After lock, further option changes throw unless autoClone is set, in which case each change
    // acts on a copy.
    return (GlideRequest<TranscodeType>) super.lock();
  }
  @SuppressWarnings("CheckReturnValue")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> autoClone() {
    return (GlideRequest<TranscodeType>) super.autoClone();
  }
  @SuppressLint("CheckResult")
  @NonNull
  @Override
  public GlideRequest<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
    // Merges the given options over the current ones; later values win.
    return (GlideRequest<TranscodeType>) super.apply(options);
  }
  @CheckResult
  @Override public GlideRequest<TranscodeType> transition(
      @NonNull TransitionOptions<?, ? super TranscodeType> options) {
    return (GlideRequest<TranscodeType>) super.transition(options);
  }
  @CheckResult
  @Override public GlideRequest<TranscodeType> listener(
      @Nullable RequestListener<TranscodeType> listener) {
    // listener replaces every listener set so far, while addListener below appends to them.
    return (GlideRequest<TranscodeType>) super.listener(listener);
  }
  @CheckResult
  @Override public GlideRequest<TranscodeType> addListener(
      @Nullable RequestListener<TranscodeType> listener) {
    return (GlideRequest<TranscodeType>) super.addListener(listener);
  }
  @CheckResult
  @Override public GlideRequest<TranscodeType> error(
      @Nullable RequestBuilder<TranscodeType> builder) {
    // The given builder is started only if this request fails; error(Object) below builds that
    // fallback from a model instead.
    return (GlideRequest<TranscodeType>) super.error(builder);
  }
  @CheckResult
  @Override public GlideRequest<TranscodeType> error(@Nullable Object o) {
    return (GlideRequest<TranscodeType>) super.error(o);
  }
  @CheckResult
  @SuppressWarnings("unchecked")
  @Override public GlideRequest<TranscodeType> thumbnail(
      @Nullable RequestBuilder<TranscodeType> builder) {
    return (GlideRequest<TranscodeType>) super.thumbnail(builder);
  }
  @CheckResult
  @SafeVarargs
  @SuppressWarnings("unchecked")
  @Override public final GlideRequest<TranscodeType> thumbnail(
      @Nullable RequestBuilder<TranscodeType>... builders) {
    return (GlideRequest<TranscodeType>) super.thumbnail(builders);
  }
  /**
   * Each thumbnail builder in the list is tried as a fallback for the one before it while the full
   * request loads.
   */
  @CheckResult
  @Override public GlideRequest<TranscodeType> thumbnail(
      @Nullable List<RequestBuilder<TranscodeType>> builders) {
    return (GlideRequest<TranscodeType>) super.thumbnail(builders);
  }
  @Deprecated
  @CheckResult
  @Override public GlideRequest<TranscodeType> thumbnail(float f) {
    // Loads the same model at this fraction of the target size as a thumbnail.
    return (GlideRequest<TranscodeType>) super.thumbnail(f);
  }
  @NonNull @Override public GlideRequest<TranscodeType> clone() {
    // Returning GlideRequest from clone lets the casts in every other override hold for copied
    // builders too.
    return (GlideRequest<TranscodeType>) super.clone();
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Object o) {
    // A BitmapPreviewWrapper goes through this Object overload, and QGlideModule's registry routes
    // it to BitmapPreviewLoader.
    return (GlideRequest<TranscodeType>) super.load(o);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Bitmap bitmap) {
    // A Bitmap model is used in memory; Glide's overload for it skips the disk cache.
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable String string) {
    return (GlideRequest<TranscodeType>) super.load(string);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable @DrawableRes @RawRes Integer integer) {
    return (GlideRequest<TranscodeType>) super.load(integer);
  }
  @Deprecated
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable URL url) {
    return (GlideRequest<TranscodeType>) super.load(url);
  }
  @CheckResult
  @NonNull
  @Override
  public GlideRequest<TranscodeType> load(@Nullable byte[] model) {
    // Byte-array models are in memory, so Glide's overload for them skips the disk cache by
    // default.
    return (GlideRequest<TranscodeType>) super.load(model);
  }
}
