/*
 * Names a listener type with no members beyond AppInfoClickListener's.
 */
package com.syleria.listener

interface OrganizationListener : AppInfoClickListener
