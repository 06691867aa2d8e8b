/*
 * Holds one multiple-choice question as five strings set one by one; each field is null until its
 * setter runs.
 */
package com.zalnotor.bd;

/**
 * One multiple-choice question: the question, its answer and three wrong answers.
 */
public class McqData {
	private String question;
	/**
	 * Nothing here checks that the answer differs from the wrong answers or that any field is set.
	 */
	private String answer;
	private String wrongAnswer1;
	private String wrongAnswer2;
	private String wrongAnswer3;

	public String getQuestion() {
		return question;
	}

	public void setQuestion(String question) {
		this.question = question;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer;
	}

	public String getWrongAnswer1() {
		return wrongAnswer1;
	}

	public void setWrongAnswer1(String wrongAnswer1) {
		this.wrongAnswer1 = wrongAnswer1;
	}

	public String getWrongAnswer2() {
		return wrongAnswer2;
	}

	public void setWrongAnswer2(String wrongAnswer2) {
		this.wrongAnswer2 = wrongAnswer2;
	}

	public String getWrongAnswer3() {
		return wrongAnswer3;
	}

	public void setWrongAnswer3(String wrongAnswer3) {
		this.wrongAnswer3 = wrongAnswer3;
	}
}
