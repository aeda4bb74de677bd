/*
 * Holds one finished sketch stroke: its path, the color it was drawn in and its stroke width, so
 * the sketch view can redraw each stored stroke with its own paint settings.
 */
package com.talsatec.app.waferTab.chat.editor.sketch;

import android.graphics.Path;

import com.talsatec.enums.COLOR;

import java.io.Serializable;

class ColoredPath implements Serializable {
   
       private COLOR color;
       private Path path;
       private int brushSize;
       
       ColoredPath(COLOR color, Path path, int brushSize) {
           this.color = color;
           this.path = path;
           this.brushSize = brushSize;
       }
   
       public int getColor() {
           return color.get();
       }
   
       public Path getPath() {
           return path;
       }
   
       public int getBrushSize() {
           return brushSize;
       }
   }
