/*
 * Stand-in for the camera app's gallery.Cancelable (outside code that no registry serves): a task
 * whose get() does the work and gives its result.
 */
package com.android.camera.gallery;

import java.util.concurrent.ExecutionException;

public interface Cancelable<T> {
    T get() throws InterruptedException, ExecutionException;
}
