/*
 * Inherits all of FileProvider's behaviour unchanged, under its own provider class.
 */
package com.daltano.wdm.receiver;

import android.support.v4.content.FileProvider;

public class OpenFileProvider extends FileProvider {}
