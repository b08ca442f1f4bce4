// Stand-in for the obfuscated library type io.flutter.view.j_2 (no published jar): a marker interface.
package io.flutter.view;

public interface j_2 {}
