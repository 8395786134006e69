/*
 * Callback interface that receives a single string through onText.
 */
package emailapp.listener;

public interface TextListener {

    void onText(String i);
}
