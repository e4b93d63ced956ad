/*
 * Replaces Robolectric's Activity shadow for the managed-dialog calls. Each call is forwarded to
 * Activity's real implementation through the ManagedDialogs reflector interface, whose @Direct
 * methods run Activity's own code rather than the shadow's.
 */
package com.mobile.bizo.fiszki;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Managed dialogs as a device runs them: Robolectric's own Activity shadow skips onPrepareDialog on
 * later shows (and its three-argument form always), and doesn't keep showing dialogs over a
 * recreation. This one runs Activity's real showDialog, dismissDialog and removeDialog.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
	@Implementation
	protected void showDialog(int id) {
		// The one-argument form passes null args to the two-argument one, so both reach the same
		// real code.
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		// realActivity is the Activity this shadow belongs to; reflector binds the ManagedDialogs
		// proxy to it.
		return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, realActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
