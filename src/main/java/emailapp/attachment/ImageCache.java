/*
 * Keeps up to 25 decoded images keyed by path, evicting the least recently used one. The Hashtable
 * holds the images and the Vector holds the keys, most recent first; synchronized methods keep
 * both in step.
 */
package emailapp.attachment;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

final class ImageCache
{
    public ImageCache(int size)
    {
        capacity = 25;
        images = new Hashtable(25);
        recency = new Vector(25);
    }

    public final synchronized void put(String name, Image image)
    {
        if(!images.containsKey(name))
        {
            // Replacing an existing key never evicts. With 25 keys stored, adding a 26th drops the
            // key at the end of the recency list.
            if(images.size() == capacity)
            {
                String key = (String)recency.lastElement();
                recency.removeElement(key);
                images.remove(key);
            }

            images.put(name, image);
            recency.insertElementAt(name, 0);
        } else
        {
            images.put(name, image);
            moveToFront(name);
        }
    }

    public final synchronized Image get(String name)
    {
        Image image = (Image)images.get(name);
        if(image != null)
            moveToFront(name);

        return image;
    }

    private void moveToFront(String name)
    {
        recency.removeElement(name);
        recency.insertElementAt(name, 0);
    }

    private Hashtable images;
    private Vector recency;
    private int capacity;
}
