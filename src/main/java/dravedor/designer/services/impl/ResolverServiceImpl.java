/*
 * Empty implementation of the resolver service, with no members.
 */
package dravedor.designer.services.impl;

import dravedor.designer.services.ResolverService;

public class ResolverServiceImpl implements ResolverService {
}
