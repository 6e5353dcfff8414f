package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** Stand-in for the platform's class of this name: written from the project's calls only. */
public class CardEntry extends EntryGrid {
}
