/*
 * Shows the app's confirm, choice, time-picker and about dialogs as DialogFragments and sends
 * clicks back to the host activity. Each public method calls a private helper that removes any
 * fragment under a fixed tag and adds the new one, so a repeat call replaces the dialog instead of
 * stacking it. The dialog's kind travels in the arguments Bundle as a DialogAction int code. The
 * fragments turn that code back into the enum with fromValue before calling the DialogListener
 * they take from their Context in onAttach.
 */
package com.obnotec.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnotec.R;

import app.transactions.AboutDialogFragment;

public abstract class DialogUtils {

	/**
	 * Tells a callback which dialog it came from; the int code is what goes into the arguments, so
	 * codes must stay distinct, because fromCode returns the first constant whose code matches.
	 */
	public enum DialogAction {
		NENHUMA(0x0),
		UNICA(0x1),
		BACK_PRESSED(0x2),
		DESVINCULAR(0x3),
		ACAO_ERRO(0x5),
		APAGAR_OBJETO(0x6),
		CADASTRO_SUCESSO(0x7),
		LIMPAR_TELA(0x8),
		EDITAR_RECURSIVA(0x9),
		GOOGLE_EMAIL_LOGIN(0xa),
		TASK_PROGRESS(0xb),
		HORARIO_NOTIFICACAO(0xc),
		FILTRO_CONTAS(0xe),
		ACAO_ERRO_TIMESTAMP(0xf),
		ESCOLHER_TELA_INICIO(0x10),
		INICIAR_PURCHASE(0x11),
		SAIR_APLICATIVO(0x12),
		CONSOLIDAR_RECURSIVA(0x13),
		REPETIR_CONSOLIDADA(0x14),
		ACAO_CRIAR(0x15),
		DATAFATURA_RECURSIVA(0x16),
		REPETIR_DATAFATURA(0x17),
		PGMFATURA_RECURSIVA(0x18),
		REPETIR_PGMFATURA(0x19),
		ADICIONAR_PGMFATURA(0x1A);

		private int code;

		DialogAction(int code) {
			this.code = code;
		}

		/**
		 * Returns this code minus the other code for an Integer or another DialogAction, and -1
		 * for null or any other type; matchesCode uses only the zero case, so UNICA against
		 * Integer 1 gives 0 and against the String "1" gives -1.
		 */
		private int distanceTo(Object value) {
			Integer code = null;

			if (value != null) {
				if (value instanceof Integer) {
					code = (Integer) value;
				} else if (value instanceof DialogAction) {
					code = ((DialogAction) value).getCode();
				}
			}

			return code == null ? -1 : getCode() - code;
		}

		/**
		 * Scans every constant; an int that no constant carries yields null, and the fragments
		 * pass that null to the listener as the type.
		 */
		private static DialogAction fromCode(int code) {
			for (DialogAction type : values()) {
				if (type.getCode() == code) {
					return type;
				}
			}

			return null;
		}

		/**
		 * Accepts only a boxed Integer, so a Long, a String or null gives null even when the
		 * numeric value matches a code.
		 */
		public static DialogAction fromValue(Object code) {
			return code instanceof Integer ? fromCode((Integer) code) : null;
		}

		public boolean matchesCode(Object code) {
			return distanceTo(code) == 0;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * A button whose text id is 0 is left out, so passing 0 as negativeTextId gives a dialog with
	 * one button.
	 */
	public static void showActionDialog(FragmentManager fm, DialogAction type, int title, String message, int positiveTextId, int negativeTextId) {
		showDialog(fm, "dialog_action", type, title, message, positiveTextId, negativeTextId, null);
	}

	public static void showActionDialog(FragmentManager fm, DialogAction type, int title, String message, int positiveTextId, int negativeTextId, Bundle params) {
		showDialog(fm, "dialog_action", type, title, message, positiveTextId, negativeTextId, params);
	}

	/**
	 * Uses the generic error title and only an OK button, because the negative text id passed down
	 * is 0.
	 */
	public static void showErrorDialog(FragmentManager fm, DialogAction type, String message) {
		showDialog(fm, "dialog_error", type, R.string.error_ops, message, R.string.btn_ok, 0, null);
	}

	public static void showDefaultErrorDialog(FragmentManager fm, String message) {
		showErrorDialog(fm, DialogAction.NENHUMA, message);
	}

	public static void showTimePickerDialog(FragmentManager fm, int hour, int minute) {
		showTimePicker(fm, hour, minute);
	}

	public static void showSingleChoiceDialog(FragmentManager fm, DialogAction type, int title, String[] options, int checkedItem, Bundle params) {
		showSingleChoice(fm, "dialog_single_options", type, title, options, checkedItem, params);
	}

	public static void showAboutDialog(FragmentManager fm) {
		showAbout(fm);
	}

	/**
	 * Success dialogs have one OK button and share the dialog_success tag, so a new one replaces
	 * one still on screen; the overload below uses a fixed warning title.
	 */
	public static void showSuccessDialog(FragmentManager fm, DialogAction type, int title, String message) {
		showDialog(fm, "dialog_success", type, title, message, R.string.btn_ok, 0, null);
	}

	public static void showSuccessDialog(FragmentManager fm, DialogAction type, String message) {
		showDialog(fm, "dialog_success", type, R.string.txt_aviso, message, R.string.btn_ok, 0, null);
	}

	/**
	 * The Bundle keys written here are the ones ConfirmDialogFragment reads in onCreateDialog, so
	 * renaming a key on one side breaks the other. A null params is stored as is and reaches the
	 * listener as null.
	 */
	private static void showDialog(FragmentManager fm, String tag, DialogAction type, int title, String message, int positiveTextId, int negativeTextId, Bundle params) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(tag);
		if (oldFrag != null) ft.remove(oldFrag);
		// The removal and the new fragment under the same tag go in one transaction, kept off the back stack.
		ft.disallowAddToBackStack();

		Bundle dialogBundle = new Bundle();
		dialogBundle.putInt("title", title);
		dialogBundle.putBundle("params", params);
		dialogBundle.putString("message", message);
		dialogBundle.putInt("type", type.getCode());
		dialogBundle.putInt("positiveTextId", positiveTextId);
		dialogBundle.putInt("negativeTextId", negativeTextId);

		ConfirmDialogFragment dialogFrag = new ConfirmDialogFragment();
		dialogFrag.setArguments(dialogBundle);
		// Back presses and outside taps don't close it, so it closes only through its buttons.
		dialogFrag.setCancelable(false);

		ft.add(dialogFrag, tag);
		ft.commit();
	}

	/**
	 * Always sets singleChoice to true and passes no selected array, so ChoiceDialogFragment
	 * builds its single-choice branch. Unlike showDialog, this leaves the fragment cancelable.
	 */
	private static void showSingleChoice(FragmentManager fm, String tag, DialogAction type, int title, String[] options, int checkedItem, Bundle params) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag(tag);
		if (oldFrag != null) ft.remove(oldFrag);
		ft.disallowAddToBackStack();

		Bundle dialogBundle = new Bundle();
		dialogBundle.putInt("title", title);
		dialogBundle.putBundle("params", params);
		dialogBundle.putInt("type", type.getCode());
		dialogBundle.putBoolean("singleChoice", true);
		dialogBundle.putInt("checkedItem", checkedItem);
		dialogBundle.putStringArray("options", options);

		DialogFragment dialogFrag = new ChoiceDialogFragment();
		dialogFrag.setArguments(dialogBundle);

		ft.add(dialogFrag, tag);
		ft.commit();
	}

	private static void showAbout(FragmentManager fm) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag("dialog_sobre");
		if (oldFrag != null) ft.remove(oldFrag);
		ft.disallowAddToBackStack();

		Fragment dialogFrag = new AboutDialogFragment();
		ft.add(dialogFrag, "dialog_sobre");
		ft.commit();
	}

	/**
	 * The hour and minute become the picker's starting time; this fragment stays cancelable, and
	 * its dialog also closes on outside touches.
	 */
	private static void showTimePicker(FragmentManager fm, int hour, int minute) {
		FragmentTransaction ft = fm.beginTransaction();
		Fragment oldFrag = fm.findFragmentByTag("dialog_time");
		if (oldFrag != null) ft.remove(oldFrag);
		ft.disallowAddToBackStack();

		Bundle dialogBundle = new Bundle();
		dialogBundle.putInt("hour", hour);
		dialogBundle.putInt("minute", minute);

		TimePickerFragment dialogFrag = new TimePickerFragment();
		dialogFrag.setArguments(dialogBundle);
		dialogFrag.setCancelable(true);

		ft.add(dialogFrag, "dialog_time");
		ft.commit();
	}

	/**
	 * The host activity implements this; both alert fragments cast their Context to it in onAttach
	 * and throw if the cast fails. The type argument is null when the stored code matches no
	 * constant.
	 */
	public interface DialogListener {
		void onSingleChoiceClick(DialogAction type, Bundle params, int choice);

		void onMultiChoiceConfirm(DialogAction type, Bundle params, boolean[] selectedState);

		boolean onPositiveClick(DialogAction type, Object... params);

		boolean onNegativeClick(DialogAction type, Object... params);

		void onCancelClick(DialogAction type, Bundle params);
	}

	public static class ConfirmDialogFragment extends DialogFragment {
		private DialogListener listener;

		/**
		 * Reads back what showDialog stored; the title and buttons are added only when their ids
		 * are above 0, so 0 leaves that part out.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int type = getArguments().getInt("type");
			int title = getArguments().getInt("title");
			Bundle params = getArguments().getBundle("params");
			String message = getArguments().getString("message");
			int negativeTextId = getArguments().getInt("negativeTextId");
			int positiveTextId = getArguments().getInt("positiveTextId");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (title > 0) {
				builder.setTitle(title);
			}

			if (message != null) {
				builder.setMessage(message);
			}

			if (positiveTextId > 0) {
				builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// params goes in as the only varargs element even when it is null, so a
						// listener finds it at index 0.
						listener.onPositiveClick(DialogAction.fromValue(type), params);
						dialog.dismiss();
					}
				});
			}

			if (negativeTextId > 0) {
				builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						listener.onNegativeClick(DialogAction.fromValue(type), params);
						dialog.dismiss();
					}
				});
			}

			return builder.create();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				listener = (DialogListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement DialogListener");
			}
		}
	}

	/**
	 * Builds either a single-choice list with a Cancel button or a multi-choice list confirmed
	 * with OK, depending on the singleChoice flag. With no options array the dialog shows only its
	 * title.
	 */
	public static class ChoiceDialogFragment extends DialogFragment {
		private DialogListener listener;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int type = getArguments().getInt("type");
			int title = getArguments().getInt("title");
			Bundle params = getArguments().getBundle("params");
			int checkedItem = getArguments().getInt("checkedItem", -1);
			String[] options = getArguments().getStringArray("options");
			// This array holds the multi-choice starting state, and the toggle listener below
			// writes changes into it before it goes to onMultiChoiceConfirm.
			boolean[] selected = getArguments().getBooleanArray("selected");
			boolean singleChoice = getArguments().getBoolean("singleChoice");

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			if (title > 0) {
				builder.setTitle(title);
			}

			if (options != null) {
				if (singleChoice) {
					builder.setSingleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Tapping an item reports it and closes the dialog at once; which is
							// the row index, so the third option gives 2.
							listener.onSingleChoiceClick(DialogAction.fromValue(type), params, which);
							dialog.dismiss();
						}
					});

					builder.setNegativeButton(R.string.btn_cancelar, new DialogInterface.OnClickListener() {
									   @Override
									   public void onClick(DialogInterface dialog, int which) {
										   listener.onNegativeClick(DialogAction.fromValue(type), params);
										   dialog.dismiss();
									   }
								   }
					);

				} else {
					builder.setMultiChoiceItems(options, selected, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which, boolean isChecked) {
							// Taps on rows past the end of the array are not recorded, and a null
							// array records none, so onMultiChoiceConfirm may get null.
							if (selected != null && selected.length > which) {
								selected[which] = isChecked;
							}
						}
					});

					builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
								  @Override
								  public void onClick(DialogInterface dialog, int which) {
									  listener.onMultiChoiceConfirm(DialogAction.fromValue(type), params, selected);
									  dialog.dismiss();
								  }
							  }
					);
				}
			}

			return builder.create();
		}

		@Override
		public void onAttach(Context context) {
			super.onAttach(context);

			try {
				listener = (DialogListener) context;
			} catch (ClassCastException e) {
				throw new ClassCastException(context.toString() + " must implement DialogListener");
			}
		}
	}

	/**
	 * Shows a 24-hour picker set to the hour and minute in its arguments. The activity becomes the
	 * listener only if it implements TimeSetListener; otherwise a chosen time is dropped without
	 * any error.
	 */
	public static class TimePickerFragment extends DialogFragment {
		private TimeSetListener listener;

		public interface TimeSetListener {
			void onTimeSet(int hour, int minute);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			int hour = getArguments().getInt("hour");
			int minute = getArguments().getInt("minute");

			if (getActivity() instanceof TimeSetListener) {
				listener = (TimeSetListener) getActivity();
			}

			// Create a new instance of TimePickerDialog and return it
			TimePickerDialog picker = new RestorableTimePickerDialog(getActivity()
					, new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hour, int minute) {
					if (listener != null) {
						listener.onTimeSet(hour, minute);
					}

				}
			}, hour, minute, true);

			picker.setTitle(R.string.txt_informe_horario);
			picker.setCanceledOnTouchOutside(true);

			return picker;
		}
	}

	/**
	 * Follows the shown time through onTimeChanged so it can save and restore that time under its
	 * own Hour and Minute keys.
	 */
	private static class RestorableTimePickerDialog extends TimePickerDialog {
		private TimePicker timePicker;
		private int minute = 0;
		private int hour = 0;

		@Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);

			setTitle(R.string.txt_informe_horario);
			// The reset to 0:00 goes through onTimeChanged, which overwrites hour and minute, so
			// the saved values are read only after it and then applied.
			updateTime(0,0);
			hour = savedInstanceState.getInt("Hour");
			minute = savedInstanceState.getInt("Minute");
			updateTime(hour, minute);
		}

		@Override
		public Bundle onSaveInstanceState() {
			Bundle state = super.onSaveInstanceState();
			state.putInt("Hour", hour);
			state.putInt("Minute", minute);
			return state;
		}

		/**
		 * Stores the view and the new time for onSaveInstanceState, then sets the fixed title
		 * again.
		 */
		@Override
		public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
			super.onTimeChanged(view, hourOfDay, minute);
			this.timePicker = view;
			hour = hourOfDay;
			this.minute = minute;
			setTitle(R.string.txt_informe_horario);
		}

		private RestorableTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minuteOfHour
				, boolean is24HourView) {
			super(context, listener, hourOfDay, minuteOfHour, is24HourView);
			this.hour = hourOfDay;
			this.minute = minuteOfHour;
			// Changing the time fires onTimeChanged, which captures the TimePicker view
			updateTime(hourOfDay + 1, minuteOfHour + 1);
			// The view is present only if the change callback above ran. FOCUS_BLOCK_DESCENDANTS
			// keeps the picker's child views from taking focus.
			if (this.timePicker != null) {
				this.timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);
			}
			// The +1 change raised hour and minute through onTimeChanged, so subtracting 1
			// restores the requested time: starting at 9:30, the fields become 10:31, then 9:30 is
			// set again.
			updateTime(this.hour - 1,this.minute - 1);
		}
	}
}
