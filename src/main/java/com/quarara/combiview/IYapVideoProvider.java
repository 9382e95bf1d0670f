package com.quarara.combiview;

/**
 * Frame source for YapVideoEncoder: size() frames are taken with next(), each an
 * android.graphics.Bitmap or null, and progress(float) gets the share done so far.
 */
public interface IYapVideoProvider
{
    int size();

    Object next();

    void progress(float curr);
}
