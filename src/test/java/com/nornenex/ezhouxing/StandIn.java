/*
 * Static helpers that tie the tests to StandInServer: starting it and rewriting the app's static
 * address and key settings, giving the package a signing certificate, and waiting for asynchronous
 * answers by running the main looper.
 */
package com.nornenex.ezhouxing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.nornenex.ezhouxing.net.ApiConfig;
import com.nornenex.ezhouxing.util.ResponseDecoder;

import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/**
 * Starts the backend stand-in once (its state lives on across tests: use fresh user names and
 * phones) and points the app's address and key settings at it.
 */
public final class StandIn {

	public static StandInServer server() {
		StandInServer server = StandInServer.start();
		// Both addresses end in "/". rebuildUrls runs after they change, so the URLs derived from
		// them use the new base.
		ApiConfig.serverAddress = server.baseAddress() + "/";
		ApiConfig.updateAddress = server.baseAddress() + "/";
		ApiConfig.rebuildUrls();
		// The key the app encrypts and decodes with is taken from this server.
		ResponseDecoder.publicKey = server.publicKey();
		return server;
	}

	/**
	 * Gives the installed package a signing certificate made up for this build, as a device holds
	 * one for every installed app. It is not the app's own, so the signature check fails on it.
	 */
	public static void signPackage(Context context) {
		// Built from the package name, so it is the same bytes on every run.
		byte[] cert = ("made-up certificate of " + context.getPackageName()).getBytes(StandardCharsets.UTF_8);
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature(cert)};
	}

	/** Runs the main looper, where the HTTP callbacks arrive, until done holds; fails after 30 s. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is 30000 ms from now. The condition is checked first, so a condition that
		// already holds returns without idling.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no answer from the stand-in server");
			}
			shadowOf(Looper.getMainLooper()).idle();
			// The sleep gives the HTTP threads time to hand their answers to the looper between
			// idles.
			Thread.sleep(10);
		}
	}
}
