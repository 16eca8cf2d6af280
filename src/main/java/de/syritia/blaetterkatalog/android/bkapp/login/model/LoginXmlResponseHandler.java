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
 * Handler for the login-response by the webservice login-interface.
 *
 */
public class LoginXmlResponseHandler implements ILoginResponseHandler
{

	/** String a log-messages from this class may be identified with. */
	private static final String LOG_TAG = LoginXmlResponseHandler.class.getSimpleName();

	@Override
	public LoginResult handleResponse(final AbstractLoginHandler pLoginHandler, final String pResponseText)
	{
		LoginResult loginResult = null;
		
		final XPath myPath = XPathFactory.newInstance().newXPath();
		final InputSource myInputSource = new InputSource(new StringReader(pResponseText));
		Node myNode;
		try
		{
			myNode = (Node) myPath.evaluate("/root/error", myInputSource, XPathConstants.NODE);
		}
		catch (final XPathExpressionException pE)
		{
			// for some reason the xpath-expression could not be verified -> login-error
			Log.e(LOG_TAG, "XPathExpressionException while checking login-response: '" + pE.getMessage() + "'.");

			return new LoginResult("-1", "XPath could not be verified.");
		}

		// no error-node was found -> login was successful
		if (myNode != null)
		{
			// login unsuccessful: error-code is taken from the attribute "bk_error"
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

				loginResult = new LoginResult(myNodeValue, "Login failed.");
			}
			else
			{
				Log.w(LOG_TAG, "Login failed with an unknown error-code attribute.");
				loginResult = new LoginResult("-1", "Login failed.");
			}
		}
		else
		{
			loginResult = new LoginResult("0", "Success");
		}
		
		return loginResult;
	}

}
