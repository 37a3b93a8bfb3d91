package com.bralezo.ecommerce.affiliates.model;

import android.content.Intent;

import com.bralezo.ecommerce.affiliates.Log;

import java.util.Hashtable;

/**
 * Copies an Intent's action and non-null extras into a plain table. extras stays null without an
 * intent or bundle, so callers check hasExtras() before getExtras().
 */
public class TKIntent
{
	private String action;
	private Hashtable<String, Object> extras;

	public TKIntent(Intent intent)
	{
		extras = null;
		action = "";
		if (intent != null)
		{
			action = intent.getAction();
			Log.Debug("Action: " + action);
			if (intent.getExtras() != null)
			{
				extras = new Hashtable<String, Object>();
				for (String key : intent.getExtras().keySet())
				{
					Object value = intent.getExtras().get(key);
					Log.Debug("Key: " + key + " Value: " + value);
					if (value != null) extras.put(key, value);
				}
			}
		}
	}

	public String getAction()
	{
		// An intent without an action yields null here.
		return action != null ? action : "";
	}

	public boolean hasExtras()
	{
		return extras != null;
	}

	public Hashtable<String, Object> getExtras()
	{
		return extras;
	}

	public boolean isFromFirebase()
	{
		// Only a non-null "push_type" extra marks the intent as a push.
		return hasExtras() && extras.get("push_type") != null;
	}

}
