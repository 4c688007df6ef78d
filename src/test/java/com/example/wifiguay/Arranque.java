/*
 * Starts the app's launcher activity under Robolectric and prints its visible view tree as an
 * indented outline. Each line gives the view's class, then its resource entry name when it has an
 * id, its text for a TextView and the name of its drawable resource for an ImageView; children are
 * printed below their parent, two spaces further in.
 */
package com.example.wifiguay;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Arranque de la app, no un test: Robolectric hace de teléfono, abre MainActivity desde el lanzador
 * e imprime lo que muestra su pantalla. Se ejecuta con: mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() {
		// The launch intent comes from the installed package's manifest, so the activity receives
		// the same action and category a launcher tap would send.
		Intent lanzador = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("jesus.wifiguay");
		// setup takes the activity through create, start and resume and makes it visible, so the
		// layout is fully inflated before printing.
		MainActivity actividad = Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
		
		imprimir(actividad.findViewById(android.R.id.content), "");
	}
	
	private void imprimir(View vista, String sangria) {
		// INVISIBLE and GONE views stop here, and so does their whole subtree.
		if (vista.getVisibility() != View.VISIBLE) {
			return;
		}
		String linea = sangria + vista.getClass().getSimpleName();
		// Views without an id carry View.NO_ID, which is -1, so only real resource ids are looked
		// up.
		if (vista.getId() > 0) {
			linea += " " + vista.getResources().getResourceEntryName(vista.getId());
		}
		if (vista instanceof TextView) {
			linea += " \"" + ((TextView) vista).getText() + "\"";
		}
		if (vista instanceof ImageView) {
			// The Robolectric shadow records the resource id the drawable was loaded from, which
			// is turned back into its name.
			linea += " " + vista.getResources().getResourceEntryName(shadowOf(((ImageView) vista).getDrawable()).getCreatedFromResId());
		}
		System.out.println(linea);
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				// Depth-first, parent before children, so the printed order follows the layout.
				imprimir(((ViewGroup) vista).getChildAt(i), sangria + "  ");
			}
		}
	}

}
