package com.common.android.utils;

import android.support.v4.content.FileProvider;

/**
 * The SDK's own FileProvider, declared in the manifest with the authority "&lt;package&gt;.MkFileProvider".
 */
public class MkFileProvider extends FileProvider {
}
