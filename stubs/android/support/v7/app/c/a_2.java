/*
 * Stand-in for the appcompat alert dialog builder that the app was built against under a shrunk
 * name. It forwards to the framework's AlertDialog.Builder; appcompat itself can't load here.
 */
package android.support.v7.app.c;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class a_2
{
	private final AlertDialog.Builder builder;

	public a_2(Context context)
	{
		this.builder = new AlertDialog.Builder(context);
	}

	/** The message. */
	public a_2 b(String message)
	{
		this.builder.setMessage(message);
		return this;
	}

	/** The positive button. */
	public a_2 a(DialogInterface.OnClickListener listener)
	{
		this.builder.setPositiveButton(android.R.string.ok, listener);
		return this;
	}

	/** The negative button. */
	public a_2 b(DialogInterface.OnClickListener listener)
	{
		this.builder.setNegativeButton(android.R.string.cancel, listener);
		return this;
	}

	public a_2 a(DialogInterface.OnCancelListener listener)
	{
		this.builder.setOnCancelListener(listener);
		return this;
	}

	/** Lets the dialog be cancelled. */
	public a_2 a()
	{
		this.builder.setCancelable(true);
		return this;
	}

	/** The dialog's content view. */
	public a_2 a(View view)
	{
		this.builder.setView(view);
		return this;
	}

	public Dialog b()
	{
		return this.builder.create();
	}
}
