// Stand-in for the Marmalade engine's LoaderActivity: the engine is not rebuilt.
// It is a plain Activity that publishes itself in m_Activity when created, as the engine's does.
package com.ideaworks3d.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity {

	public static LoaderActivity m_Activity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_Activity = this;
	}
}
