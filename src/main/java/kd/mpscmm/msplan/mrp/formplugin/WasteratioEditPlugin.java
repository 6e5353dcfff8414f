/*
 * Sets up the F7 picker of the "createorg" field on this bill form so that it opens with the
 * custom parameter isIncludeAllSub set to true. registerListener attaches this plugin to that
 * field, and beforeF7Select then adds the parameter each time the picker is about to open.
 */
package kd.mpscmm.msplan.mrp.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class WasteratioEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener{

	public static final String CREATEORG = "createorg";
	public static final String MATERIALTYPE = "materialtype";
	public static final String MATERIALSTANDARD = "materialstandard";
	public void registerListener(EventObject e) {

		super.registerListener(e);
		
		// getControl can return null when the form has no "createorg" field, so the listener is
		// only attached if the control exists.
		BasedataEdit createorg = this.getControl(CREATEORG);
		
		if(createorg != null){
			createorg.addBeforeF7SelectListener(this);
		}
		
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		
		Control con = (Control)e.getSource();
		
		String key = con.getKey();
		
		// The key check keeps the parameter limited to the createorg picker if this listener is
		// ever attached to other fields.
		if(StringUtils.equalsIgnoreCase(key, CREATEORG)){
			e.getFormShowParameter().setCustomParam("isIncludeAllSub", Boolean.TRUE);
		}
	}
	
	
}
