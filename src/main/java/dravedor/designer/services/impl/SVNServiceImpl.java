/*
 * Empty implementation of the SVN repository service, with no members.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.SVNService;

public class SVNServiceImpl implements SVNService {
}
