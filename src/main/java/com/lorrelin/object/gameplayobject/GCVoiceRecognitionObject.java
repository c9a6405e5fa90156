/*
 * Holds an answer string with optional hint texts, a hint image string and a background string.
 * The hint texts live in an ArrayList whose reference getHintText returns and setHintText stores,
 * so callers share that list with this object.
 */
package com.lorrelin.object.gameplayobject;

import java.util.ArrayList;

public class GCVoiceRecognitionObject {

    private String answer;
    private ArrayList<String> hintTextArray;
    private String hintImage;
    private String backgroundImage;

    /**
     * With this constructor only the answer is set; hintTextArray stays null until setHintText is
     * called, so getHintText returns null.
     */
    public GCVoiceRecognitionObject(String answer)
    {
        this.answer = answer;
    }

    public GCVoiceRecognitionObject
            (
                    String answer,
                    String hintText1,
                    String hintText2,
                    String hintText3,
                    String hintText4,
                    String hintImage,
                    String backgroundImage
            )
    {
        // The four hint arguments are added in order, null ones included, so the list always has
        // size four after this constructor.
        this.hintTextArray = new ArrayList<>();

        this.answer = answer;
        hintTextArray.add(hintText1);
        hintTextArray.add(hintText2);
        hintTextArray.add(hintText3);
        hintTextArray.add(hintText4);
        this.hintImage = hintImage;
        this.backgroundImage = backgroundImage;
    }

    public void setHintText(ArrayList<String> hintText)
    {
        this.hintTextArray = hintText;
    }

    public void setHintImage(String hintImage)
    {
        this.hintImage = hintImage;
    }

    public void setBackgroundImage(String backgroundImage)
    {
        this.backgroundImage = backgroundImage;
    }

    public String getAnswer()
    {
        return answer;
    }

    public ArrayList<String> getHintText()
    {
        return hintTextArray;
    }

    public String getHintImage()
    {
        return hintImage;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }
}
