/*
 * A single shared map from keys to IccConnection objects in which one connection can sit under
 * several keys, and removing any one key also drops every other key bound to that same connection.
 * getInstance creates the instance on its first call, under the class lock.
 */
package com.solmetro.gt.ndkproxy.icc;

import com.solmetro.gt.ndkproxy.util.GTLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

final class IccConnectionRegistrar extends HashMap
{

    private static IccConnectionRegistrar s_instance  = null;

    static synchronized IccConnectionRegistrar getInstance()
    {
        if(null == s_instance)
        {
            s_instance = new IccConnectionRegistrar();
        }
        return s_instance;
    }

    private IccConnectionRegistrar()
    {
        super(4);
        GTLog.log(16, "IccConnectionRegistrar::", "IccConnectionRegistrar()\n");
    }

    // full removal given connection.
    // the default remove will only remove the binding associated with the service objects name.
    // but the same connection may be hosting multiple services.
    public IccConnection removeConnection(Object key)
    {
        // Goes to HashMap's own remove, since calling this.remove would recurse through the
        // override below.
        IccConnection retval = (IccConnection) super.remove(key);
        if (null != retval)
        {
            Set<Object> keys = this.keySet();
            Iterator<Object> itr = keys.iterator();
            while (itr.hasNext())
            {
                Object otherKey = itr.next();
                IccConnection otherValue = (IccConnection)get(otherKey);
                // Identity comparison: only keys bound to the very same connection object are
                // dropped, so if "a" and "b" both map to connection C, removing "a" also removes
                // "b".
                if(otherValue == retval)
                {
                    // Removing through the iterator keeps the keySet iteration valid while entries
                    // disappear.
                    itr.remove();
                }
            }
        }
        return retval;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object remove(Object key)
    {
        return removeConnection(key);
    }
}
