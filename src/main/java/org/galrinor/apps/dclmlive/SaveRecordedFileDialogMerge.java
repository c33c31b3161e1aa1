package org.galrinor.apps.dclmlive;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.ixrofen.apps.db.SwSqliteDb;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.util.ArrayList;

/**
 * Like SaveRecordedFileDialog, but a non-empty "fnList" is first merged into one file, which is
 * then renamed.
 */
public class SaveRecordedFileDialogMerge extends DialogFragment {
	int resp;
	private String fName = "";
	private ArrayList<String> storedFnList = new ArrayList<String>();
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
			if (!this.getArguments().isEmpty()) {
				fName = this.getArguments().getString("fName");
				if (this.getArguments().containsKey("fnList")) storedFnList = this.getArguments().getStringArrayList("fnList");
			}
		} catch (Exception ex) {
		}
		Button okBut = v.findViewById(R.id.subOkBut);
		okBut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!newNameInput.getText().toString().equals("")) {
					String newName = newNameInput.getText().toString().replaceAll("\\s+","_");
					File f = null;
					if(!fName.equals("")) f = new File(fName);
					// When both are set, a list of two or more parts takes precedence over fName. A
					// merge that fails saves and deletes nothing, and the dialog stays open.
					if(storedFnList.size() > 1) {
						String merged = mergeFilesProcessor(storedFnList);
						if (merged == null) return;
						f = new File(merged);
					}
					if (f != null && f.renameTo(new File(f.getParent()+"/"+newName+".mp3"))) {
						cls.alertMsg(getActivity(),"File Saved Successful");
						getDialog().dismiss();
					}
					// Parts are deleted whether or not the rename succeeded; mergeFilesProcessor
					// appends to this same list, so the paths it adds are deleted too.
					deleteFiles(storedFnList);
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
	private void deleteFiles(ArrayList<String>files){
		for (int i=0;i<files.size();i++){
			File f = new File(files.get(i));
			if(f.exists()){
				f.delete();
			}
		}
	}
	/**
	 * Merges by raw byte concatenation; with fewer than two entries the loop never runs and null
	 * is returned, as it is when a join fails.
	 */
	private String mergeFilesProcessor(ArrayList<String> flist){
		String rval = null;
		int flsize = flist.size();
		int j=0;
		for (int i = 0;(flsize >= 2) && (i < flsize);){
        	File tf;
			if(j == 0) {
				tf = new File(flist.get(i));
				// The first pass joins entries 0 and 1 into "<parent>/1.mp3", since i is 0.
				rval = fileJoiner(flist.get(i), flist.get(i + 1),
						tf.getParent() + "/"+String.valueOf(i + 1)+".mp3");
				i = i + 2;
			}else{
				// Later passes join the running result with the next part, writing to whichever
				// of "1.mp3" and "2.mp3" the result is not in, so every part goes in, in order
				tf = new File(rval);
				rval = fileJoiner(rval, flist.get(i), tf.getParent() + "/" + String.valueOf(j % 2 + 1) + ".mp3");
				i++;
			}
			if (rval == null) return null;
			// Each joined file is deleted with the parts, except the last, which is renamed first
			storedFnList.add(rval);
			j++;

		}
		return rval;
	}
	/**
	 * Writes all of fn1 followed by all of fn2 into mfName, one byte at a time; returns null if
	 * any file fails to open, read or write.
	 */
	private String fileJoiner(String fn1,String fn2,String mfName) {
		try {
			FileInputStream file1 = new FileInputStream(fn1);
			FileInputStream file2 = new FileInputStream(fn2);
			SequenceInputStream sequenceInputStream = new SequenceInputStream(file1, file2);
			FileOutputStream fos = new FileOutputStream(mfName);
			int i = 0;
			while ((i = sequenceInputStream.read()) != -1) {
				fos.write(i);
			}
			// Errors while closing are ignored and mfName is still returned.
			try {
				fos.close();
				sequenceInputStream.close();
				file1.close();
				file2.close();
			} catch (IOException e) {
			}}catch (IOException iex){
			return null;
			}
		return mfName;
	}
}
