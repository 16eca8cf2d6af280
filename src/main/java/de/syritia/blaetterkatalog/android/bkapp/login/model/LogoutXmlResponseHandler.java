package de.syritia.blaetterkatalog.android.bkapp.login.model;

import android.util.Log;

import java.io.StringReader;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Response handler for the xml-style content provided by the webservices logout-interface.
 *
 */
public class LogoutXmlResponseHandler implements ILogoutResponseHandler
{
	/** String a log-messages from this class may be identified with. */
	private static final String LOG_TAG = LogoutXmlResponseHandler.class.getSimpleName();

	@Override
	public LogoutResult handleResponse(final AbstractLoginHandler pLoginHandler, final String pResponseText)
	{
		LogoutResult logoutResult = null;
		
		final XPath myPath = XPathFactory.newInstance().newXPath();
		final InputSource myInputSource = new InputSource(new StringReader(pResponseText));
		Node myNode;
		try
		{
			myNode = (Node) myPath.evaluate("/root/error", myInputSource, XPathConstants.NODE);
		}
		catch (final XPathExpressionException pE)
		{
			// for some reason the xpath-expression could not be verified -> logout-error
			Log.e(LOG_TAG, "XPathExpressionException while checking login-response: '" + pE.getMessage() + "'.");

			return new LogoutResult("-1", "XPath could not be verified.");
		}

		// no error-node was found -> logout was successful
		if (myNode != null)
		{
			// logout unsuccessful: error-code is taken from the attribute "bk_error"
			// or "code"
			Node myErrorCodeNode = null;
			if (myNode.hasAttributes()
					&& (myNode.getAttributes().getNamedItem("bk_error") != null))
			{
				myErrorCodeNode = myNode.getAttributes().getNamedItem("bk_error");
			}
			else if (myNode.hasAttributes()
					&& (myNode.getAttributes().getNamedItem("code") != null))
			{
				myErrorCodeNode = myNode.getAttributes().getNamedItem("code");
			}

			if (myErrorCodeNode != null)
			{
				final String myNodeValue = LoginHelper.sanitizeErrorCode(myErrorCodeNode.getNodeValue());

				logoutResult = new LogoutResult(myNodeValue, "Login failed.");
			}
			else
			{
				Log.w(LOG_TAG, "Login failed with an unknown error-code attribute.");
				logoutResult = new LogoutResult("-1", "Login failed.");
			}
		}
		else
		{
			logoutResult = new LogoutResult("0", "Success");
		}

		return logoutResult;
	}

}
