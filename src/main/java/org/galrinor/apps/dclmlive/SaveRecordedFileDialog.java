/*
 * Renames a recorded file to a name the user types, keeping it in the same folder and giving it a
 * ".mp3" extension. The file's path arrives in the "fName" argument. OK saves and closes the
 * dialog on success, and Cancel just closes it.
 */
package org.galrinor.apps.dclmlive;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixrofen.apps.db.SwSqliteDb;

import java.io.File;

public class SaveRecordedFileDialog extends DialogFragment {
	int resp;
	private String fName = "";
	ClassUtils cls;
	EditText newNameInput;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment

		View v = inflater.inflate(R.layout.addphone, container, false);
		getDialog().setTitle("Save File");
		SwSqliteDb.getInstance(getActivity());
		cls = new ClassUtils(getActivity());
		newNameInput = v.findViewById(R.id.bno);
		try {
			// Missing arguments throw here; the exception is swallowed, and fName stays empty.
			if (!this.getArguments().isEmpty()) {
				fName = this.getArguments().getString("fName");
			}
		} catch (Exception ex) {
		}
		Button okBut = v.findViewById(R.id.subOkBut);
		okBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!newNameInput.getText().toString().equals("")) {
					// Runs of whitespace become underscores; for example, "Sunday  service"
					// becomes "Sunday_service.mp3".
					String newName = newNameInput.getText().toString().replaceAll("\\s+","_");

					File f = new File(fName);
					// renameTo returns false on failure, and then no message is shown and the
					// dialog stays open.
					if (f.renameTo(new File(f.getParent()+"/"+newName+".mp3"))) {
						cls.alertMsg(getActivity(),"File Saved Successful");
						getDialog().dismiss();
					}

				} else {
					cls.alertMsg(getActivity(),"File Name Missing");
				}
			}
		});
		Button canBut = v.findViewById(R.id.subCbut);
		canBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getDialog().dismiss();
			}
		});
		return v;
	}
}
