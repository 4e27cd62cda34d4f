package edu.ixnetor.njfarrell.peoplefinder;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
