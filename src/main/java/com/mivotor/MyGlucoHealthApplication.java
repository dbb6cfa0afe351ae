/*
 * Application subclass with no members, keeping default Application behaviour.
 */
package com.mivotor;

import android.app.Application;

public class MyGlucoHealthApplication extends Application {
}
