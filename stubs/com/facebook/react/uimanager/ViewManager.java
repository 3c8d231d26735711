// Stand-in for React Native's ViewManager: the packages here expose no native views.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
