// Stand-in for SuperToasts (com.github.johnpersano.supertoasts.library.Style): a toast's look; the default one.
package com.github.johnpersano.supertoasts.library

class Style
