/*
 * Base activity that looks up a resource id by name and type within the app's own package.
 * getIdentifier returns 0 when no such resource exists.
 */
package com.zalrivex.app.activity.base;

import android.app.Activity;

public class BaseActivity extends Activity {

	protected int getIdentifierByStr(String name , String defType){
		return getResources().getIdentifier(name, defType, getPackageName());
	}
}
