package com.lanmeren.bd.factory;

import com.lanmeren.bd.BDException;
import com.lanmeren.bd.op.BDOperation;
import com.lanmeren.bd.util.LogUtil;
import com.lanmeren.license.BDLicenseCheck;

import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Base factory for operations defined by XML elements. Both newInstance methods here always throw
 * with code 10, so subclasses must override the one they call.
 */
public class BDOpXmlFactory implements BDObjFactory<Element> {

	protected Logger log = LogUtil.getLogger(getClass());

	/**
	 * construct an operation object by the given operation definition (xml element)
	 * 
	 * @param operationElement operation definition (xml element in config xml file)
	 * @return the operation be generated
	 * @throws BDException if cannot generate an operation
	 * 
	 * @see BDObjFactory#newInstance(C)
	 * @see BDOperation
	 */	
	@Override
	public <BD> BD newInstance(Element operationElement) throws BDException {
		throw new BDException("[error][" + BDOpXmlFactory.class
				+ "] this is empty method! Please rewrite!", 10);
	}

	/**
	 * construct an operation object by the given operation definition (xml element)
	 * 
	 * @param id operation type
	 * @param operationElement operation definition (xml element in config xml file)
	 * @return the operation be generated
	 * @throws BDException if cannot generate an operation
	 * 
	 * @see BDObjFactory#newInstance(C)
	 * @see BDOperation
	 */
	@BDLicenseCheck(id = "")
	@Override
	public <BD> BD newInstance(String id, Element operationElement) throws BDException {
		throw new BDException("[error][" + BDOpXmlFactory.class
				+ "] this is empty method! Please rewrite!", 10);
	}

	/**
	 * load input operation's attributes from element
	 * 
	 * @param op operation object
	 * @param e operation definition (xml element in config xml file)
	 * @return extended operation object
	 */
	protected <BD extends BDOperation> BD setOpAttributes(BD op, Element e) {
		// DOM getAttribute returns an empty string, not null, for a missing attribute, so a
		// missing id gives an empty op id.
		String id = e.getAttribute("id");
		String name = e.getAttribute("name");
		op.setOpId(id);
		// The name falls back to the id when absent, e.g. id "load" with no name attribute gives
		// the name "load".
		op.setOpName(((name == null || name.isEmpty()) ? id : name));
		op.setOpDescription(e.getAttribute("description"));
		return op;
	}

}
