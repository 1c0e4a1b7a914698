package com.calnodex.sarr.aritclient;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * The documents of one registry answer, in the order the answer lists them.
 */
public class AritDocumentList
{
  private ArrayList<AritDocumentListElem> elems = new ArrayList<AritDocumentListElem>();

  public void add(AritDocumentListElem elem)
  {
    elems.add(elem);
  }

  public int size()
  {
    return elems.size();
  }

  public Iterator<AritDocumentListElem> getIterator()
  {
    return elems.iterator();
  }
}
