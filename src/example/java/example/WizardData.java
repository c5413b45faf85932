/*
 * Serializable holder of the wizard's step count and note, which Wizard.next advances and fills
 * from the request.
 */
package example;

import java.io.Serializable;

/** The state of one wizard flow. */
public class WizardData implements Serializable {
	private int step;
	private String note;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
