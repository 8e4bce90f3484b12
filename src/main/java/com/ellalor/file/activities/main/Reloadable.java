/*
 * Declares a single reload call for anything whose contents can be loaded again.
 */
package com.ellalor.file.activities.main;

public interface Reloadable {

    void reload();

}
