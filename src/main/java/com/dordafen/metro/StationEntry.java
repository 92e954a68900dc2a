/*
 * Plain holder of four public strings, created only within this package.
 */
package com.dordafen.metro;

public class StationEntry {
   public String name;
   public String nameEn;
   public String lineCode;
   public String colorHex;

   StationEntry() {}
}
