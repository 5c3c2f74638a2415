package tool.fff.profilepicturegenerator;

import android.view.View;

import kotlin.jvm.functions.Function1;

// Adapts a Kotlin function to a View.OnClickListener.
public final class OnClickListenerAdapter implements View.OnClickListener {
	public final Function1 function;

	public OnClickListenerAdapter(Function1 function1) {
		this.function = function1;
	}

	@Override
	public final void onClick(View view) {
		// The clicked view goes to the function as is.
		this.function.invoke(view);
	}
}
